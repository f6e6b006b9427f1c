/*
 * Shows the bulk-select toggle icon. It reads a shared selection flag during composition, so the
 * icon and tint update whenever another component flips that flag.
 */
package com.alsafen.desktop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsafen.desktop.theme.accentGreen

internal class DebtPayeeBulkSelectIcon(
    private val selectionMode: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // While selecting, it shows a close icon tinted accent green. Otherwise it shows a
        // checklist icon with the theme's onSurface tint. The description text is the same in both
        // states.
        Icon(
            if (selectionMode.value) Icons.Default.Close else Icons.Default.Checklist,
            DesktopStrings.t("Массовый выбор", "Bulk select"),
            tint = if (selectionMode.value) accentGreen else MaterialTheme.colorScheme.onSurface,
        )
    }
}
