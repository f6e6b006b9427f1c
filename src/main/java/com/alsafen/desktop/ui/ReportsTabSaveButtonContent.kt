/*
 * A Compose save button for the reports tab that stores the current report setup as a saved report
 * in the backup JSON. The class shares the dialog's mutable states with its caller. Clicking reads
 * the name, note, kind and filter states, builds settings, and passes them to RefsMutator. The
 * resulting JSON goes back through onApplyJson. If that call throws, runCatching swallows the
 * error and the dialog stays open.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DateRange
import com.alsafen.desktop.ledger.DesktopReportSettings
import com.alsafen.desktop.ledger.RefsMutator
import com.alsafen.desktop.ledger.ReportPeriod
import com.alsafen.desktop.theme.accentGreen

class ReportsTabSaveButtonContent(
    private val backupJson: String,
    private val range: DateRange?,
    private val firstTxMs: Long,
    private val onApplyJson: (newJson: String, status: String) -> Unit,
    private val kindState: MutableState<ReportKind>,
    private val nameState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val customRangeState: MutableState<DateRange>,
    private val periodState: MutableState<ReportPeriod>,
    private val totalsOnlyState: MutableState<Boolean>,
    private val reconcileFilterState: MutableState<Set<String>>,
    private val customUseTodayState: MutableState<Boolean>,
    private val filterSettingsState: MutableState<DesktopReportSettings>,
    private val showSaveDialogState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(glassDialogFooter: RowScope) {
        // The button is enabled only while the name has non-blank text, so a saved report never
        // gets an empty or whitespace-only name after trimming.
        Button(
            onClick = {
                val mobileType = toMobileReportType(kindState.value)
                runCatching {
                    // existingUuid is null, so no saved report is targeted. The settings are
                    // copied with type set to mobileType, so they carry the same type as the
                    // reportType argument.
                    RefsMutator.upsertSavedReport(
                        backupJson = backupJson,
                        existingUuid = null,
                        newName = nameState.value.trim(),
                        reportType = mobileType,
                        description = noteState.value.trim(),
                        settings = currentSettings(
                            range = range,
                            firstTxTs = firstTxMs,
                            kindState = kindState,
                            customRangeState = customRangeState,
                            periodState = periodState,
                            totalsOnlyState = totalsOnlyState,
                            reconcileFilterState = reconcileFilterState,
                            customUseTodayState = customUseTodayState,
                            filterSettingsState = filterSettingsState
                        ).copy(type = mobileType),
                    )
                }.onSuccess {
                    // This runs only on success: the new JSON and a saved-report status go to the
                    // caller. Only then is the dialog hidden.
                    onApplyJson(it, reportSavedToast())
                    showSaveDialogState.value = false
                }
            },
            enabled = nameState.value.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = accentGreen)
        ) { Text("Save") }
    }
}
