/*
 * Draws the journal's bulk-select toggle icon as a composable function object that reads the
 * shared selection-mode flag each time it is invoked.
 */
package com.alsafen.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsafen.desktop.theme.accentGreen

private class BulkSelectIcon(
    private val journalSelectionMode: MutableState<Boolean>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        val selected = journalSelectionMode.value
        // With selection mode on, the icon shows Close tinted accentGreen; with it off, Checklist
        // in the theme's onSurface colour.
        Icon(
            if (selected) Icons.Default.Close else Icons.Default.Checklist,
            contentDescription = tr("Массовый выбор", "Bulk select"),
            tint = if (journalSelectionMode.value) accentGreen else MaterialTheme.colorScheme.onSurface,
        )
    }
}
