/*
 * Renders the report tab's action buttons as a composable function object: a fullscreen toggle, a
 * chart/list switch shown only for report kinds in CHART_CAPABLE_KINDS, and a settings button. The
 * caller supplies the ledger inputs and the shared MutableState holders. During composition the
 * class reads the report kind and the view type from those holders. On a click it either hands
 * everything to applyViewType or raises the settings-dialog flag.
 */
package com.alsafen.desktop.ui

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.alsafen.desktop.ledger.DateRange
import com.alsafen.desktop.ledger.DesktopReportSettings
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.ReportPeriod

/** Report button row: fullscreen, chart toggle (when capable), settings dialog. */
internal class ReportsTabButtons(
    private val onApplyJson: (String, String) -> Unit,
    private val backupJson: String,
    private val snapshot: LedgerSnapshot,
    private val range: DateRange,
    private val firstTxMs: Long,
    private val kindState: MutableState<ReportKind>,
    private val filterSettingsState: MutableState<DesktopReportSettings>,
    private val activeSavedIdState: MutableState<String>,
    private val suppressPersistState: MutableState<Boolean>,
    private val customRangeState: MutableState<DateRange>,
    private val periodState: MutableState<ReportPeriod>,
    private val totalsOnlyState: MutableState<Boolean>,
    private val reconcileFilterState: MutableState<Set<String>>,
    private val customUseTodayState: MutableState<Boolean>,
    private val showSettingsDialogState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        FullscreenToggleButton()
        // Reading kindState.value here makes the row recompose when the report kind changes, so
        // the chart toggle appears or disappears along with it.
        if (kindState.value in CHART_CAPABLE_KINDS) {
            val isChartView = DesktopReportCharts.isChartView(filterSettingsState.value.viewType)
            // The click lambda is re-created whenever a captured plain value or the current mode
            // changes, so a click never uses an outdated snapshot, range, backup JSON or toggle
            // direction.
            val onChartViewClick = remember(
                onApplyJson, backupJson, snapshot, range, firstTxMs, isChartView
            ) {
                {
                    // chartView is the inverse of the current mode, so a click from chart view
                    // requests the list and a click from the list requests the chart.
                    applyViewType(
                        onApplyJson = onApplyJson,
                        backupJson = backupJson,
                        filterSettingsState = filterSettingsState,
                        kindState = kindState,
                        activeSavedIdState = activeSavedIdState,
                        snapshot = snapshot,
                        suppressPersistState = suppressPersistState,
                        range = range,
                        firstTxMs = firstTxMs,
                        customRangeState = customRangeState,
                        periodState = periodState,
                        totalsOnlyState = totalsOnlyState,
                        reconcileFilterState = reconcileFilterState,
                        customUseTodayState = customUseTodayState,
                        chartView = !isChartView,
                    )
                }
            }
            // The label names the mode a click switches to, so it reads List while a chart is
            // shown; DesktopStrings.t receives both the Russian and the English text.
            OutlinedButton(onClick = onChartViewClick) { Text(if (isChartView) DesktopStrings.t("Список", "List") else DesktopStrings.t("График", "Chart")) }
        }
        // The click only raises the flag, and the dialog is shown by whatever observes
        // showSettingsDialogState.
        val onOpenFilterSettings = remember { { showSettingsDialogState.value = true } }
        OutlinedButton(onClick = onOpenFilterSettings) { Text(DesktopStrings.t("Настройки", "Settings")) }
    }
}
