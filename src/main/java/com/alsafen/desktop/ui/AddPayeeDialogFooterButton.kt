/*
 * Renders the Add button for a payee dialog footer. The button is disabled while name is blank and
 * otherwise calls onConfirm with the trimmed name.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class AddPayeeDialogFooterButton(
    private val name: String,
    private val onConfirm: (String) -> Unit
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Button(
            enabled = name.isNotBlank(), 
            onClick = remember(onConfirm, name) {
                { onConfirm(name.trim()) }
            }
        ) {
            Text(DesktopStrings.t("Добавить", "Add"))
        }
    }
}
