package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopReportSettings
import com.alsafen.desktop.ledger.DesktopSavedReport
import com.alsafen.desktop.ledger.RefsMutator
import com.alsafen.desktop.theme.accentGreen

/**
 * Save button for the saved-report edit dialog footer. The onClick upserts the
 * report with its stored settings or, when it has none, with the current
 * filter settings tagged with the report's `reportType`. On success the JSON
 * propagates via [onApplyJson] and the editor is closed.
 */
@Composable
internal fun RowScope.SaveReportButton(
    backupJson: String,
    sr: DesktopSavedReport,
    name: String,
    note: MutableState<String>,
    onApplyJson: (String, String) -> Unit,
    editSaved: MutableState<DesktopSavedReport?>,
    currentSettings: () -> DesktopReportSettings,
) {
    run {
        Button(
            onClick = onClick@{
                // Any exception from the upsert returns from onClick without applying JSON or
                // showing the toast, and the dialog stays open with its edits.
                val updated =
                    runCatching {
                        // Stored settings are used unchanged. Only the fallback copy of the
                        // current filters is retagged with this report's reportType.
                        val applied =
                            sr.settings ?: currentSettings().copy(reportType = sr.reportType)
                        RefsMutator.upsertSavedReport(
                            inputJson = backupJson,
                            existingId = sr.id,
                            name = name.trim(),
                            reportType = sr.reportType,
                            description = note.value.trim(),
                            settings = applied,
                        )
                    }
                        .getOrNull() ?: return@onClick

                onApplyJson(updated, reportSavedToast())
                // The editor closes only after the updated JSON has been handed to onApplyJson.
                editSaved.value = null
            },
            enabled = name.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = accentGreen),
        ) { Text("Salvar") }
    }
}
