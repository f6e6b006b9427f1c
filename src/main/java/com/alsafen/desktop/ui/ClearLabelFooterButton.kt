/*
 * Footer button that asks BulkMutator to clear the external-capital label for the selected ids in
 * the backup JSON. It hands the returned JSON to the caller, then closes the confirm dialog and
 * leaves selection mode.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.BulkMutator

/** Кнопка массового «Снять метку» в нижней панели режима выбора. */
private class ClearLabelFooterButton(
    private val backupJson: String,
    private val onApplyJson: (String, String) -> Unit,
    private val selectedIds: MutableState<Set<Long>>,
    private val showClearConfirm: MutableState<Boolean>,
    private val selectionMode: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // If clearExternalCapitalLabel throws, runCatching swallows the failure. Nothing is
        // applied, and the dialog, mode and selection stay as they were.
        Button(onClick = {
            runCatching { BulkMutator.clearExternalCapitalLabel(backupJson, selectedIds.value) }
                .onSuccess {
                    onApplyJson(it, DesktopStrings.t("Метка снята", "Mark removed"))
                    // This reset runs only on success, after the new JSON and message were passed
                    // on, so a failed attempt keeps the user's selection.
                    showClearConfirm.value = false
                    selectionMode.value = false
                    selectedIds.value = emptySet()
                }
        }, content = { Text(DesktopStrings.t("Снять метку", "Remove mark")) })
    }
}
