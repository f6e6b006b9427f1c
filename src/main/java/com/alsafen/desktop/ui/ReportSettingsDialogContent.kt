/*
 * Builds the body of the report settings dialog: a title, a scrollable settings area and a footer
 * with dismiss and apply actions. The class keeps no state of its own. Every MutableState it holds
 * belongs to the caller and is handed unchanged both to ReportSettingsColumnContent and to
 * ReportSettingsFooterApplyButton. A change made in the settings area is therefore seen by the
 * footer on its next read of the same state object, so both parts always work on one shared set of
 * values.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DesktopReportSettings

/**
 * Holds only references and plain values, so an instance can be rebuilt on every composition
 * without losing edits, because the MutableState objects live with whoever constructs it. The
 * panel visibility flags reach only the settings area, and onDismiss reaches only the footer.
 */
class ReportSettingsDialogContent(
    private val onDismiss: () -> Unit,
    private val groupingOpts: List<Pair<String, String>>,
    private val classLabel: String,
    private val textFilterField: MutableState<TextFieldValue>,
    private val onConfirm: (DesktopReportSettings) -> Unit,
    private val viewKey: MutableState<String>,
    private val grouping: MutableState<String>,
    private val accountIds: MutableState<Set<Long>>,
    private val payeeIds: MutableState<Set<Long>>,
    private val categoryIds: MutableState<Set<Long>>,
    private val projectIds: MutableState<Set<Long>>,
    private val classIds: MutableState<Set<Long>>,
    private val reconcile: MutableState<Set<String>>,
    private val showTransfers: MutableState<Boolean>,
    private val showNoCategory: MutableState<Boolean>,
    private val showZeroBalance: MutableState<Boolean>,
    private val showPaired: MutableState<Boolean>,
    private val showNested: MutableState<Boolean>,
    private val showIncomeInPicker: MutableState<Boolean>,
    private val showExpenseInPicker: MutableState<Boolean>,
    private val convertCurrency: MutableState<Boolean>,
    private val showTotalsOnly: MutableState<Boolean>,
    private val comparePrev: MutableState<Boolean>,
    private val textFilter: String,
    private val initial: DesktopReportSettings,
    // Panel visibility
    private val showViewPicker: MutableState<Boolean>,
    private val showGroupingPicker: MutableState<Boolean>,
    private val showAccounts: MutableState<Boolean>,
    private val showPayees: MutableState<Boolean>,
    private val showCategories: MutableState<Boolean>,
    private val showProjects: MutableState<Boolean>,
    private val showClasses: MutableState<Boolean>,
    private val showReconcile: MutableState<Boolean>,
) {
    // As an operator, an instance is drawn by calling it like a function, e.g.
    // ReportSettingsDialogContent(...)(), inside a composable scope.
    @Composable
    operator fun invoke() {
        Column(
            Modifier.fillMaxWidth().padding(4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // DesktopStrings.t receives both a Russian and an English variant of the title.
            Text(DesktopStrings.t("Настройки отчёта", "Report settings"), style = MaterialTheme.typography.titleLarge)
            // weight(1f, fill = false) lets the settings area take only the height its content
            // needs, up to the space left after the title and footer, and heightIn caps it at
            // 480dp. Content 300dp tall takes 300dp; content 900dp tall is held to 480dp and
            // scrolls, so the footer stays on screen.
            ScrollableColumnWithBar(
                Modifier.weight(1f, fill = false).heightIn(max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Receives every shared state together with the panel visibility flags, which
                // decide which picker panels are open.
                ReportSettingsColumnContent(
                    groupingOpts = groupingOpts,
                    classLabel = classLabel,
                    textFilterField = textFilterField,
                    onConfirm = onConfirm,
                    viewKey = viewKey,
                    grouping = grouping,
                    accountIds = accountIds,
                    payeeIds = payeeIds,
                    categoryIds = categoryIds,
                    projectIds = projectIds,
                    classIds = classIds,
                    reconcile = reconcile,
                    showTransfers = showTransfers,
                    showNoCategory = showNoCategory,
                    showZeroBalance = showZeroBalance,
                    showPaired = showPaired,
                    showNested = showNested,
                    showIncomeInPicker = showIncomeInPicker,
                    showExpenseInPicker = showExpenseInPicker,
                    convertCurrency = convertCurrency,
                    showTotalsOnly = showTotalsOnly,
                    comparePrev = comparePrev,
                    textFilter = textFilter,
                    initial = initial,
                    showViewPicker = showViewPicker,
                    showGroupingPicker = showGroupingPicker,
                    showAccounts = showAccounts,
                    showPayees = showPayees,
                    showCategories = showCategories,
                    showProjects = showProjects,
                    showClasses = showClasses,
                    showReconcile = showReconcile,
                )
            }
            // The dismiss action is wired here, so the settings area itself never closes the
            // dialog.
            GlassDialogFooter(onDismiss = onDismiss) {
                // A new footer button object is built on each recomposition of this lambda, and
                // Content() runs with it as receiver. It gets the same setting states as the
                // settings area but not the panel flags, groupingOpts, classLabel or
                // textFilterField.
                with(ReportSettingsFooterApplyButton(
                    onConfirm = onConfirm,
                    viewKey = viewKey,
                    grouping = grouping,
                    accountIds = accountIds,
                    payeeIds = payeeIds,
                    categoryIds = categoryIds,
                    projectIds = projectIds,
                    classIds = classIds,
                    reconcile = reconcile,
                    showTransfers = showTransfers,
                    showNoCategory = showNoCategory,
                    showZeroBalance = showZeroBalance,
                    showPaired = showPaired,
                    showNested = showNested,
                    showIncomeInPicker = showIncomeInPicker,
                    showExpenseInPicker = showExpenseInPicker,
                    convertCurrency = convertCurrency,
                    showTotalsOnly = showTotalsOnly,
                    comparePrev = comparePrev,
                    textFilter = textFilter,
                    initial = initial,
                )) { Content() }
            }
        }
    }
}
