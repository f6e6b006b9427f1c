package com.alsafen.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.ui.DesktopUiPrefs
import com.alsafen.desktop.ui.accountTypeLabel

/**
 * Header for one account-type group; the type key is matched against ACCOUNT_TYPES pairs to find
 * its display name.
 */
class AccountTypeStickyHeader(
    private val type: String,
    private val headerBg: Color,
) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            // Display name of the account type, falling back to the raw type key
            val label = ACCOUNT_TYPES.firstOrNull { it.first == this.type }?.second ?: this.type
            // headerBg spans the full width, so the row behind it is covered, not just the text
            // area.
            Text(
                text = label,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(headerBg)
                    .padding(top = 8.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                fontSize = 12.sp,
                letterSpacing = 1.sp,
            )
        }
    }

/** Account type key → its label, in the default group order; read anew so labels follow the language. */
internal val ACCOUNT_TYPES: List<Pair<String, String>>
    get() = DesktopUiPrefs.getDefaultGroupOrder().map { it to accountTypeLabel(it) }
