/*
 * Draws a sticky header for a lazy list: the label in 13sp semibold accent green across the full
 * width on headerBg. The label and colour are fixed when the header is built, and the scope and
 * index arguments are ignored, so every call draws the same header.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.theme.accentGreen

internal class TransactionsReportStickyHeader(
    private val headerBg: Color,
    private val label: String,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") stickyHeader: LazyItemScope, @Suppress("UNUSED_PARAMETER") index: Int) {
        // Background comes before padding in the chain, so headerBg also fills the padded area.
        Text(
            text = label,
            modifier = Modifier
                .fillMaxWidth()
                .background(headerBg)
                .padding(top = 10.dp, bottom = 4.dp),
            color = accentGreen,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
