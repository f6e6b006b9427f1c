/*
 * Shows a form for saving the current report: a required name field, an optional note field and a
 * footer with a save button. Pressing Enter in the name field and clicking the button both run the
 * same steps. They build settings from the current report state, stamp the mobile report type onto
 * them and pass everything to RefsMutator.upsertSavedReport with the backup JSON. On success, the
 * returned JSON and a toast go to onApplyJson and the dialog closes. If the call throws,
 * runCatching swallows the error and the form stays open with its input intact.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DateRange
import com.alsafen.desktop.ledger.DesktopReportSettings
import com.alsafen.desktop.ledger.RefsMutator
import com.alsafen.desktop.ledger.ReportPeriod
import com.alsafen.desktop.ui.DesktopStrings.t

/**
 * Every parameter from range to filterSettings is passed unchanged to currentSettings on save.
 * nameFocus is attached to the name field so the caller can move focus there.
 */
@Composable
internal fun SaveReportContent(
    backupJson: String,
    range: DateRange,
    firstTxMs: Long,
    kind: ReportKind,
    customRange: DateRange,
    period: ReportPeriod,
    totalsOnly: Boolean,
    reconcileFilter: Set<String>,
    customUseToday: Boolean,
    filterSettings: DesktopReportSettings,
    onApplyJson: (String, String) -> Unit,
    nameState: MutableState<String>,
    noteState: MutableState<String>,
    onDismiss: () -> Unit,
    nameFocus: FocusRequester,
) {
    // Name and note are owned by the caller so they survive the dialog closing.
    var name by nameState
    var note by noteState

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            t("Сохранить отчёт", "Save report"),
            style = MaterialTheme.typography.titleMedium,
        )

        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            singleLine = true,
            label = { Text(t("Название отчёта (обязательно)", "Report name (required)")) },
            isError = name.isBlank(),
            supportingText = {
                Text(
                    if (name.isBlank()) {
                        // The error flag, this message and the error colour all use the same
                        // isBlank test, so a name made only of spaces counts as missing.
                        t("Укажите название перед сохранением.", "Enter a name before saving.")
                    } else {
                        t(
                            "Например: Все суммы за лето (май–сентябрь). Можно изменить позже.",
                            "For example: All summer totals (May–Sep). You can rename it later.",
                        )
                    },
                    color = if (name.isBlank()) {
                        // The colour switches together with the message, so the hint text is red
                        // only while the name is blank.
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(nameFocus)
                .enterToConfirm(name.isNotBlank()) {
                    // enterToConfirm receives name.isNotBlank(), the same condition that enables
                    // the save button, so Enter works only when the button would. The mapped type
                    // is used twice: as the record's reportType and, through copy, inside
                    // settings, so the two values always match.
                    toMobileReportType(kind).let { type ->
                        runCatching {
                            // id is null on both save paths. Name and note are trimmed first, so "
                            // Summer  " is stored as "Summer".
                            RefsMutator.upsertSavedReport(
                                backupJson = backupJson,
                                id = null,
                                name = name.trim(),
                                reportType = type,
                                note = note.trim(),
                                settings = currentSettings(
                                    range,
                                    firstTxMs,
                                    kind,
                                    customRange,
                                    period,
                                    totalsOnly,
                                    reconcileFilter,
                                    customUseToday,
                                    filterSettings,
                                ).copy(reportType = type),
                            )
                        }.onSuccess { saved ->
                            onApplyJson(saved, reportSavedToast())
                            // This runs only after a successful upsert, so a failed save never
                            // closes the dialog. No error message is shown in that case.
                            onDismiss()
                        }
                    }
                },
        )

        // The note field is neither single-line nor validated. An empty or blank note is saved as
        // an empty string after trimming.
        OutlinedTextField(
            value = note,
            onValueChange = { note = it },
            label = { Text(t("Комментарий (необязательно)", "Comment (optional)")) },
            modifier = Modifier.fillMaxWidth(),
        )

        // The footer's dismiss action uses the same onDismiss callback as a successful save.
        GlassDialogFooter(
            onDismiss = onDismiss,
            actions = {
                GlassDialogPrimaryButton(
                    text = t("Сохранить отчёт", "Save report"),
                    enabled = name.isNotBlank(),
                    onClick = {
                        val type = toMobileReportType(kind)
                        runCatching {
                            // This duplicates the Enter path in the name field line for line, so
                            // any change to how a report is saved must be made in both places.
                            RefsMutator.upsertSavedReport(
                                backupJson = backupJson,
                                id = null,
                                name = name.trim(),
                                reportType = type,
                                note = note.trim(),
                                settings = currentSettings(
                                    range,
                                    firstTxMs,
                                    kind,
                                    customRange,
                                    period,
                                    totalsOnly,
                                    reconcileFilter,
                                    customUseToday,
                                    filterSettings,
                                ).copy(reportType = type),
                            )
                        }.onSuccess { saved ->
                            onApplyJson(saved, reportSavedToast())
                            // The dialog closes only after onApplyJson has received the updated
                            // JSON and the toast.
                            onDismiss()
                        }
                    },
                )
            },
        )
    }
}
