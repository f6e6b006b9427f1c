/*
 * Shows an edit form for one saved report, with a name field, a multiline note field and a footer
 * with a Save button. Pressing Enter in the name field and clicking Save run the same action. That
 * action calls RefsMutator.upsertSavedReport on backupJson, keeping the report's id and type and
 * passing the trimmed name and note. It also passes the report's stored settings, or, when there
 * are none, settings built by currentSettings from the live filter state. On success the returned
 * JSON goes to onApplyJson with a localized confirmation, and editSaved is cleared.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DateRange
import com.alsafen.desktop.ledger.DesktopReportSettings
import com.alsafen.desktop.ledger.DesktopSavedReport
import com.alsafen.desktop.ledger.RefsMutator
import com.alsafen.desktop.ledger.ReportPeriod

/**
 * Implements the composable function type directly. The form edits the MutableState holders it is
 * given, so typing writes straight into the caller's state. backupJson and report stay fixed for
 * the life of the instance.
 */
internal class ReportsTabEditContent(
    private val nameFocus: FocusRequester,
    private val backupJson: String,
    private val report: DesktopSavedReport,
    private val note: MutableState<String>,
    private val range: DateRange,
    private val firstTxMs: Long,
    private val onApplyJson: (String, String) -> Unit,
    private val nameField: MutableState<TextFieldValue>,
    private val kind: MutableState<ReportKind>,
    private val customRange: MutableState<DateRange>,
    private val period: MutableState<ReportPeriod>,
    private val totalsOnly: MutableState<Boolean>,
    private val reconcileFilter: MutableState<Set<String>>,
    private val customUseToday: MutableState<Boolean>,
    private val filterSettings: MutableState<DesktopReportSettings>,
    private val editSaved: MutableState<DesktopSavedReport?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Read on each recomposition, so the Enter handler, the Save button's enabled flag and
        // both saves see the latest text. Whitespace-only input counts as blank and disables
        // saving, and "  Q1  " is saved as "Q1".
        val name = nameField.value.text
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                DesktopStrings.t("Редактировать отчёт", "Edit report"),
                style = MaterialTheme.typography.titleMedium,
            )
            OutlinedTextField(
                nameField.value,
                { nameField.value = it },
                modifier = Modifier.fillMaxWidth().focusRequester(nameFocus).enterToConfirm(name.isNotBlank()) {
                    // If the upsert throws, onSuccess is skipped, so onApplyJson is not called and
                    // editSaved keeps its report.
                    runCatching {
                        RefsMutator.upsertSavedReport(
                            backupJson,
                            report.id,
                            name.trim(),
                            report.reportType,
                            note.value.trim(),
                            // Reports saved without settings take the current filters
                            report.settings ?: currentSettings(
                                range,
                                firstTxMs,
                                kind,
                                customRange,
                                period,
                                totalsOnly,
                                reconcileFilter,
                                customUseToday,
                                filterSettings,
                            ).copy(reportType = report.reportType),
                        )
                    }.onSuccess { upserted ->
                        onApplyJson(
                            upserted,
                            DesktopStrings.t("Отчёт обновлён", "Report updated"),
                        )
                        // Clearing editSaved after applying the new JSON is the same exit the
                        // footer's dismiss uses, so the form ends only after a successful write.
                        editSaved.value = null
                    }
                },
                label = { Text(DesktopStrings.t("Название", "Name")) },
                singleLine = true,
            )
            // The note allows multiple lines and is trimmed only when saved, so edits keep their
            // surrounding whitespace until then.
            OutlinedTextField(
                note.value,
                { note.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(DesktopStrings.t("Заметка", "Note")) },
                singleLine = false,
            )
            // Dismissing only clears editSaved and writes nothing, so name and note edits stay in
            // their state holders but are not persisted.
            GlassDialogFooter(
                onDismiss = { editSaved.value = null },
            ) {
                Button(
                    onClick = {
                        runCatching {
                            // Same arguments as the Enter path in the name field, so a change to
                            // what gets saved has to be made in both places to keep them in step.
                            RefsMutator.upsertSavedReport(
                                backupJson,
                                report.id,
                                name.trim(),
                                report.reportType,
                                note.value.trim(),
                                report.settings ?: currentSettings(
                                    range,
                                    firstTxMs,
                                    kind,
                                    customRange,
                                    period,
                                    totalsOnly,
                                    reconcileFilter,
                                    customUseToday,
                                    filterSettings,
                                ).copy(reportType = report.reportType),
                            )
                        }.onSuccess { upserted ->
                            onApplyJson(
                                upserted,
                                DesktopStrings.t("Отчёт обновлён", "Report updated"),
                            )
                            editSaved.value = null
                        }
                    },
                    enabled = name.isNotBlank(),
                ) {
                    Text(DesktopStrings.t("Сохранить", "Save"))
                }
            }
        }
    }
}
