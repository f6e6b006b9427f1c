/*
 * Supplies the two buttons of an import-mode choice as a row-scoped composable object, and reports
 * the chosen DesktopImportMode through onMode. The button texts come from two small label
 * composables that are also usable on their own.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.accentOrange

/**
 * Typed as a composable that takes RowScope, so it can fill a row slot such as a dialog footer.
 */
internal class ImportModeFooterContent(
    private val onMode: (DesktopImportMode) -> Unit,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
            // Add is green and Replace is orange, both with white text, so the two choices differ
            // by colour as well as by label.
            Button(
            onClick = { onMode(DesktopImportMode.ADD) },
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = accentGreen,
                    contentColor =
                        androidx.compose.ui.graphics.Color.White,
                ),
        ) {
            ImportModeAddLabel()
        }
            Button(
            onClick = { onMode(DesktopImportMode.REPLACE) },
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = accentOrange,
                    contentColor =
                        androidx.compose.ui.graphics.Color.White,
                ),
        ) {
            ImportModeReplaceLabel()
        }
    }
}

@Composable
internal fun ImportModeAddLabel() {
    Text(DesktopStrings.t("Добавить", "Add"))
}

@Composable
internal fun ImportModeReplaceLabel() {
    Text(DesktopStrings.t("Заменить", "Replace"))
}
