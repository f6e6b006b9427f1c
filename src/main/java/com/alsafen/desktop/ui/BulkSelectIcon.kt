/*
 * Draws the bulk-selection toggle icon from the shared selectionMode state, so the glyph and tint
 * follow the mode on each recomposition.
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

/** Иконка переключения режима массового выбора. */
private class BulkSelectIcon(private val selectionMode: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // While selection mode is on, this shows Close in accentGreen to offer leaving it.
        // Otherwise it shows Checklist in the theme's onSurface colour. The localized text is the
        // content description.
        Icon(
            if (selectionMode.value) Icons.Default.Close else Icons.Default.Checklist,
            DesktopStrings.t("Массовый выбор", "Bulk select"),
            tint = if (selectionMode.value) accentGreen else MaterialTheme.colorScheme.onSurface,
        )
    }
}
