/*
 * Shows the reports tab: a sidebar of report kinds and saved reports beside the chosen report,
 * with period, settings, save and export controls. ReportsTab keeps the kind, period, custom
 * range, filters and open saved report in remembered holders, and load fills them from a saved
 * report or from the book's per-type settings and the stored period preference. On every
 * composition, reportRange turns the period into a DateRange and currentSettings merges it with
 * the filters; both feed the pane chosen by kind and the export. Changed settings go back into the
 * book through persistReportSettings, which hands new JSON to onApplyJson.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DateRange
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopCapitalChange
import com.alsafen.desktop.ledger.DesktopExpenseTableBuilder
import com.alsafen.desktop.ledger.DesktopIncomeExpense
import com.alsafen.desktop.ledger.DesktopReportPeriods
import com.alsafen.desktop.ledger.DesktopReportSettings
import com.alsafen.desktop.ledger.DesktopReports
import com.alsafen.desktop.ledger.DesktopSavedReport
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.RefsMutator
import com.alsafen.desktop.ledger.ReportPeriod
import com.alsafen.desktop.ledger.ReportRow
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.textMuted
import com.alsafen.desktop.ui.DesktopStrings.t
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneId

/** Kinds whose pane honours `settings.viewType` (list or chart). */
internal val CHART_CAPABLE_KINDS: Set<ReportKind> = setOf(
    ReportKind.INCOME_EXPENSE, ReportKind.BY_PAYEE, ReportKind.BY_CATEGORY, ReportKind.BY_PROJECT,
    ReportKind.BY_CLASSIFICATION, ReportKind.CAPITAL,
)

/** Kinds computed over the chosen period; the others carry their own date controls. */
private val RANGE_KINDS: Set<ReportKind> = CHART_CAPABLE_KINDS + ReportKind.TRANSACTIONS

/** The `reportType` key of saved reports and of the book's `reportSettings` map. */
internal fun toMobileReportType(kind: ReportKind): String = kind.name

/**
 * Maps a stored reportType back to its kind by enum name; an unknown name gives null.
 */
internal fun reportKindOf(type: String): ReportKind? = ReportKind.entries.firstOrNull { it.name == type }

internal fun reportSavedToast(): String = t("Отчёт сохранён", "Report saved")

/**
 * Every kind has a title; the classification report uses the user's chosen classification label.
 */
internal fun reportKindTitle(kind: ReportKind): String = when (kind) {
    ReportKind.INCOME_EXPENSE -> t("Доходы и расходы", "Income and expense")
    ReportKind.BY_PAYEE -> t("По контрагентам", "By payee")
    ReportKind.BY_CATEGORY -> t("По категориям", "By category")
    ReportKind.BY_PROJECT -> t("По проектам", "By project")
    ReportKind.BY_CLASSIFICATION -> DesktopUiPrefs.classificationLabel()
    ReportKind.BALANCES -> t("Остатки на счетах", "Account balances")
    ReportKind.TRANSACTIONS -> t("Операции", "Transactions")
    ReportKind.BUDGETS -> t("Исполнение бюджетов", "Budget usage")
    ReportKind.PLAN_FACT -> t("План / факт", "Plan vs actual")
    ReportKind.CAPITAL -> t("Изменение капитала", "Capital change")
    ReportKind.FORECAST -> t("Прогноз", "Forecast")
}

/**
 * Sidebar sections in display order; each kind appears in exactly one group.
 */
private fun reportGroups(): List<ReportGroup> = listOf(
    ReportGroup(
        t("Движение денег", "Cash flow"),
        listOf(
            ReportKind.INCOME_EXPENSE, ReportKind.BY_CATEGORY, ReportKind.BY_PAYEE, ReportKind.BY_PROJECT,
            ReportKind.BY_CLASSIFICATION, ReportKind.TRANSACTIONS,
        ),
    ),
    ReportGroup(t("Счета и капитал", "Accounts and capital"), listOf(ReportKind.BALANCES, ReportKind.CAPITAL, ReportKind.FORECAST)),
    ReportGroup(t("Бюджеты", "Budgets"), listOf(ReportKind.BUDGETS, ReportKind.PLAN_FACT)),
)

/**
 * Only the four grouped kinds have a GroupBy; callers apply !! to the result only for those kinds.
 */
private fun groupByOf(kind: ReportKind): DesktopReports.GroupBy? = when (kind) {
    ReportKind.BY_PAYEE -> DesktopReports.GroupBy.PAYEE
    ReportKind.BY_CATEGORY -> DesktopReports.GroupBy.CATEGORY
    ReportKind.BY_PROJECT -> DesktopReports.GroupBy.PROJECT
    ReportKind.BY_CLASSIFICATION -> DesktopReports.GroupBy.CLASSIFICATION
    else -> null
}

/** The range a period stands for; a custom range may end today. */
internal fun reportRange(period: ReportPeriod, customRange: DateRange, customUseToday: Boolean, firstTxMs: Long): DateRange =
    when {
        // A preset is resolved by DesktopReportPeriods, which also receives the first transaction
        // date for presets that depend on it.
        period != ReportPeriod.CUSTOM -> DesktopReportPeriods.range(period, firstTransactionDateMs = firstTxMs)
        // With until-today set, the custom start is kept and the end is taken from today's range,
        // so the range grows as days pass.
        customUseToday -> DateRange(customRange.fromMs, DesktopReportPeriods.range(ReportPeriod.TODAY).toMs)
        else -> customRange
    }

/** The settings of the report now shown: the period, merged with the filters. */
internal fun currentSettings(
    range: DateRange,
    firstTxMs: Long,
    kind: ReportKind,
    customRange: DateRange,
    period: ReportPeriod,
    totalsOnly: Boolean,
    reconcileFilter: Set<String>,
    customUseToday: Boolean,
    filterSettings: DesktopReportSettings,
): DesktopReportSettings {
    val type = toMobileReportType(kind)
    // A custom period is built from the stored range and its display label, while a preset is
    // built from the period and the first transaction date.
    val p = if (period == ReportPeriod.CUSTOM) {
        DesktopReportSettings.fromCustomRange(
            customRange, type, totalsOnly, reconcileFilter, customUseToday,
            DesktopReportPeriods.displayLabel(ReportPeriod.CUSTOM, range),
        )
    } else {
        DesktopReportSettings.fromPeriod(period, type, totalsOnly, reconcileFilter, firstTxMs)
    }
    // The filters come from filterSettings, and only the type, period, totals and status fields
    // are overwritten. The last custom range is replaced only while the period is custom, so
    // switching to a preset keeps the earlier custom range for later reuse.
    return filterSettings.copy(
        reportType = type,
        periodDisplay = p.periodDisplay,
        periodStart = p.periodStart,
        periodEnd = p.periodEnd,
        periodIsCustom = p.periodIsCustom,
        lastCustomStart = if (p.periodIsCustom) p.lastCustomStart else filterSettings.lastCustomStart,
        lastCustomEnd = if (p.periodIsCustom) p.lastCustomEnd else filterSettings.lastCustomEnd,
        customUseTodayForEnd = p.customUseTodayForEnd,
        selectedReconcileStatuses = reconcileFilter,
        showTotalsOnly = totalsOnly,
        firstTransactionDate = firstTxMs,
    )
}

/**
 * Reads every value from its holder; with a null range, the range is derived from the period
 * holders the same way ReportsTab derives it.
 */
internal fun currentSettings(
    range: DateRange?,
    firstTxTs: Long,
    kindState: MutableState<ReportKind>,
    customRangeState: MutableState<DateRange>,
    periodState: MutableState<ReportPeriod>,
    totalsOnlyState: MutableState<Boolean>,
    reconcileFilterState: MutableState<Set<String>>,
    customUseTodayState: MutableState<Boolean>,
    filterSettingsState: MutableState<DesktopReportSettings>,
): DesktopReportSettings = currentSettings(
    range ?: reportRange(periodState.value, customRangeState.value, customUseTodayState.value, firstTxTs),
    firstTxTs, kindState.value, customRangeState.value, periodState.value, totalsOnlyState.value,
    reconcileFilterState.value, customUseTodayState.value, filterSettingsState.value,
)

/** Steps the period by [delta] and remembers the result for this report kind. */
internal fun shiftPeriod(
    range: DateRange,
    customRangeState: MutableState<DateRange>,
    periodState: MutableState<ReportPeriod>,
    customUseTodayState: MutableState<Boolean>,
    kindState: MutableState<ReportKind>,
    delta: Int,
) {
    // shift may return a different period, and only a custom result carries a range that needs
    // storing; a preset's range follows from the period itself.
    val (period, shifted) = DesktopReportPeriods.shift(periodState.value, range, delta)
    if (period == ReportPeriod.CUSTOM) customRangeState.value = shifted
    periodState.value = period
    // Stepping always turns until-today off, because a shifted range has a fixed end.
    customUseTodayState.value = false
    // The period is remembered per kind name, and load reads it back when that kind is opened.
    DesktopUiPrefs.setReportPeriod(kindState.value.name, period.name)
}

/**
 * Keeps [settings] in the book: under the open saved report, else under its report type.
 */
internal fun persistReportSettings(
    onApplyJson: (String, String) -> Unit,
    backupJson: String,
    activeSavedId: String,
    suppressPersist: Boolean,
    settings: DesktopReportSettings,
) {
    // With suppressPersist set, nothing is written and no toast is sent.
    if (suppressPersist) return
    // An open saved report gets the settings in its own record; otherwise they become the defaults
    // for the report type, keyed by the type name.
    val json = if (activeSavedId.isNotBlank()) {
        RefsMutator.updateSavedReportSettings(backupJson, activeSavedId, settings)
    } else {
        RefsMutator.putReportTypeSettings(backupJson, settings.reportType, settings)
    }
    onApplyJson(json, t("Настройки отчёта сохранены", "Report settings saved"))
}

/**
 * Stores the list or chart choice for the shown report, then writes the resulting settings to the
 * book unless persisting is suppressed.
 */
@Suppress("UNUSED_PARAMETER")
internal fun applyViewType(
    onApplyJson: (String, String) -> Unit,
    backupJson: String,
    filterSettingsState: MutableState<DesktopReportSettings>,
    kindState: MutableState<ReportKind>,
    activeSavedIdState: MutableState<String>,
    snapshot: LedgerSnapshot,
    suppressPersistState: MutableState<Boolean>,
    range: DateRange,
    firstTxMs: Long,
    customRangeState: MutableState<DateRange>,
    periodState: MutableState<ReportPeriod>,
    totalsOnlyState: MutableState<Boolean>,
    reconcileFilterState: MutableState<Set<String>>,
    customUseTodayState: MutableState<Boolean>,
    chartView: Boolean,
) {
    // The same stored values as the settings dialog writes.
    filterSettingsState.value = filterSettingsState.value.copy(viewType = if (chartView) "График" else "Текстовый отчёт")
    // currentSettings reads filterSettingsState after the update above, so the persisted settings
    // include the new viewType; swapping the two steps would persist the old value.
    persistReportSettings(
        onApplyJson, backupJson, activeSavedIdState.value, suppressPersistState.value,
        currentSettings(
            range, firstTxMs, kindState, customRangeState, periodState, totalsOnlyState,
            reconcileFilterState, customUseTodayState, filterSettingsState,
        ),
    )
}

/** The shown report as CSV or HTML text (DesktopReports exports). */
internal fun reportExportText(
    kind: ReportKind,
    html: Boolean,
    snapshot: LedgerSnapshot,
    range: DateRange,
    settings: DesktopReportSettings,
    pane: PaneExportState,
    periodLabel: String,
): String {
    // The export title is the kind's title, even while a saved report is open.
    val title = reportKindTitle(kind)
    // An empty status selection is passed to the report builders as null.
    val reconcile = settings.selectedReconcileStatuses.ifEmpty { null }
    if (kind == ReportKind.TRANSACTIONS) {
        // Transactions are exported newest first and use their own CSV and HTML writers.
        val txs = DesktopReports.forReports(snapshot, range, reconcile, settings).sortedByDescending { it.dateMs }
        return if (html) DesktopReports.transactionsToHtml(title, periodLabel, txs)
        else DesktopReports.transactionsToCsv(title, periodLabel, txs)
    }
    val groupBy = groupByOf(kind)
    // The else branch serves the four grouped kinds. Header rows are dropped, labels are indented
    // two spaces per level, a missing total becomes 0.0 and a missing currency becomes the base
    // currency; a level-2 row Food therefore becomes four spaces followed by Food.
    val rows: List<ReportRow> = when (kind) {
        ReportKind.INCOME_EXPENSE -> DesktopReports.incomeExpensePeriods(snapshot, range, reconcile, settings)
        // Balances, plan/fact and forecast take their parameters from the pane state, which their
        // panes fill through callbacks, so the export matches what the pane shows; before a pane
        // reports, the holder's initial values apply.
        ReportKind.BALANCES -> DesktopReports.accountBalances(snapshot, date = pane.balancesDate, accountIds = pane.balancesIds)
        ReportKind.BUDGETS -> DesktopReports.budgetUsage(snapshot)
        ReportKind.PLAN_FACT -> DesktopReports.planFact(snapshot, pane.planFactPeriod, pane.planFactDate)
        ReportKind.CAPITAL -> DesktopReports.capitalChange(snapshot, range, settings)
        ReportKind.FORECAST -> DesktopReports.forecast(snapshot, pane.forecastAccountId, pane.forecastDays)
        else -> DesktopExpenseTableBuilder.build(snapshot, range, groupBy!!, reconcile, settings).rows
            .filterNot { it.isHeader }
            .map { ReportRow("  ".repeat(it.level) + it.label, it.total ?: 0.0, it.currency ?: snapshot.baseCurrencyCode, it.isTotal) }
    }
    // Only the grouped kinds get a header line, which is their title.
    val header = if (groupBy != null) reportKindTitle(kind) else null
    return if (html) DesktopReports.toHtml(title, periodLabel, rows, header)
    else DesktopReports.toCsv(title, periodLabel, rows, header)
}

/** Asks where to save, then writes the export; returns the file name or null when cancelled. */
private fun saveExportFile(suggested: String, text: String): String? {
    // An AWT FileDialog in SAVE mode with no owner frame; setting isVisible blocks until the user
    // closes it, so the reads below see the user's choice.
    val picker = FileDialog(null as Frame?, t("Экспорт отчёта", "Export report"), FileDialog.SAVE).apply {
        file = suggested
        isVisible = true
    }
    // A cancelled dialog leaves the directory or file null, and the function then returns null
    // without writing anything.
    val dir = picker.directory
    val name = picker.file
    picker.dispose()
    if (dir == null || name == null) return null
    // The file is written as UTF-8 and replaces any existing content; an IOException propagates to
    // the export handler.
    File(dir, name).writeText(text, Charsets.UTF_8)
    return name
}

/**
 * The earliest transaction date, or 0 when there are no transactions or the earliest date is not
 * positive.
 */
private fun firstTransactionMs(snapshot: LedgerSnapshot): Long =
    snapshot.transactions.minOfOrNull { it.dateMs }?.takeIf { it > 0 } ?: 0L

/** The Reports tab: kind list and saved reports on the left, the chosen report on the right. */
@Composable
fun ReportsTab(
    snapshot: LedgerSnapshot,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    onStatus: (String) -> Unit = {},
    onGoToAccount: ((DesktopAccount, Long) -> Unit)? = null,
) {
    // State of the shown report; load sets most of it whenever a kind or saved report is picked.
    val kindState = remember { mutableStateOf(ReportKind.INCOME_EXPENSE) }
    val periodState = remember { mutableStateOf(ReportPeriod.THIS_MONTH) }
    val customRangeState = remember { mutableStateOf(DesktopReportPeriods.range(ReportPeriod.CUSTOM)) }
    val customUseTodayState = remember { mutableStateOf(false) }
    val totalsOnlyState = remember { mutableStateOf(false) }
    val reconcileFilterState = remember { mutableStateOf(emptySet<String>()) }
    val filterSettingsState = remember { mutableStateOf(DesktopReportSettings()) }
    val activeSavedIdState = remember { mutableStateOf("") }
    // While this is true, persistReportSettings writes nothing.
    val suppressPersistState = remember { mutableStateOf(false) }
    val showSettingsDialogState = remember { mutableStateOf(false) }
    val showPeriodPickerState = remember { mutableStateOf(false) }
    val showCustomState = remember { mutableStateOf(false) }
    val showSaveDialogState = remember { mutableStateOf(false) }
    val showExportState = remember { mutableStateOf(false) }
    val editSaved = remember { mutableStateOf<DesktopSavedReport?>(null) }
    val drill = remember { mutableStateOf<DrillState?>(null) }
    // Holds the parameters that the balances, plan/fact and forecast panes report back, so the
    // export can use them.
    val paneExport = remember { PaneExportState() }

    // Loads the kept settings of a report: period, filters, totals and statuses.
    fun load(kind: ReportKind, saved: DesktopSavedReport?) {
        // Opening a kind without a saved report clears activeSavedIdState, which also moves the
        // sidebar highlight back to the kind.
        kindState.value = kind
        activeSavedIdState.value = saved?.id.orEmpty()
        // A saved report's own settings win; otherwise the book's settings for the type are used,
        // and with neither, defaults that carry only the type.
        val stored = saved?.settings ?: snapshot.reportSettings[toMobileReportType(kind)]
        val s = DesktopReportSettings.resolveLive(stored ?: DesktopReportSettings(reportType = toMobileReportType(kind)))
        filterSettingsState.value = s
        totalsOnlyState.value = s.showTotalsOnly
        reconcileFilterState.value = s.selectedReconcileStatuses
        val pref = DesktopUiPrefs.reportPeriod(kind.name)?.let { p -> ReportPeriod.entries.firstOrNull { it.name == p } }
        // Period precedence: the period matched from a saved report's settings first, then the
        // per-kind preference, then a period matched from the settings, then THIS_MONTH.
        periodState.value = (if (saved != null) DesktopReportSettings.matchDesktopPeriod(s) else null)
            ?: pref ?: DesktopReportSettings.matchDesktopPeriod(s) ?: ReportPeriod.THIS_MONTH
        customUseTodayState.value = s.customUseTodayForEnd
        // The custom range prefers the current custom period when its end is set, then the last
        // custom range, then the default custom range; a stored end of 0 counts as unset.
        customRangeState.value = when {
            s.periodIsCustom && s.periodEnd > 0 -> s.toDateRange()
            s.lastCustomEnd > 0 -> DateRange(s.lastCustomStart, s.lastCustomEnd)
            else -> DesktopReportPeriods.range(ReportPeriod.CUSTOM)
        }
    }
    // remember runs load once, on the first composition, for the default kind; later loads come
    // only from sidebar clicks.
    remember { load(kindState.value, null) }

    val kind = kindState.value
    // Recomputed only when snapshot changes.
    val firstTxMs = remember(snapshot) { firstTransactionMs(snapshot) }
    // Derived anew on every composition, so any change to the period, custom range or until-today
    // flag shows at once.
    val range = reportRange(periodState.value, customRangeState.value, customUseTodayState.value, firstTxMs)
    val periodLabelText = DesktopReportPeriods.displayLabel(periodState.value, range)
    val settings = currentSettings(
        range, firstTxMs, kind, customRangeState.value, periodState.value, totalsOnlyState.value,
        reconcileFilterState.value, customUseTodayState.value, filterSettingsState.value,
    )
    // An empty status selection means no status filter and is passed as null, the same as in the
    // export.
    val reconcile = reconcileFilterState.value.ifEmpty { null }
    // In fullscreen the sidebar is left out and the report takes the whole row.
    val fullscreen = ReportsFullscreen.on

    Row(Modifier.fillMaxSize().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        if (!fullscreen) {
            Column(Modifier.width(230.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
                reportGroups().forEach { group ->
                    Text(group.title, color = textMuted, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
                    group.kinds.forEach { k ->
                        val chosen = k == kind && activeSavedIdState.value.isBlank()
                        Text(
                            reportKindTitle(k),
                            color = if (chosen) accentGreen else MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (chosen) FontWeight.SemiBold else FontWeight.Normal,
                            modifier = Modifier.fillMaxWidth().clickable { load(k, null) }.padding(vertical = 6.dp, horizontal = 8.dp),
                        )
                    }
                }
                Text(t("Сохранённые отчёты", "Saved reports"), color = textMuted, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
                if (snapshot.savedReports.isEmpty()) Text(t("Нет сохранённых отчётов", "No saved reports"), color = textMuted)
                snapshot.savedReports.forEach { sr ->
                    val chosen = sr.id == activeSavedIdState.value
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(
                            Modifier.weight(1f).clickable { reportKindOf(sr.reportType)?.let { load(it, sr) } }.padding(vertical = 4.dp, horizontal = 8.dp),
                        ) {
                            Text(sr.name, color = if (chosen) accentGreen else MaterialTheme.colorScheme.onSurface, fontWeight = if (chosen) FontWeight.SemiBold else FontWeight.Normal)
                            if (sr.note.isNotBlank()) Text(sr.note, color = textMuted, style = MaterialTheme.typography.bodySmall)
                        }
                        IconButton(onClick = { editSaved.value = sr }) { Icon(Icons.Outlined.Edit, DesktopStrings.t("Изменить", "Edit")) }
                        // Deleting the open saved report first clears the active id, so the title
                        // and any later persisting fall back to the plain kind.
                        IconButton(onClick = {
                            if (chosen) activeSavedIdState.value = ""
                            onApplyJson(RefsMutator.deleteSavedReport(backupJson, sr.id), DesktopStrings.deletedToast())
                        }) { Icon(Icons.Outlined.Delete, DesktopStrings.delete()) }
                    }
                }
            }
        }
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The title shows the saved report's name while one is open and found in the snapshot,
            // else the kind's title.
            val savedName = snapshot.savedReports.firstOrNull { it.id == activeSavedIdState.value }?.name
            Text(savedName ?: reportKindTitle(kind), style = MaterialTheme.typography.titleMedium, maxLines = 1)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Period controls appear only for kinds computed over the chosen period.
                if (kind in RANGE_KINDS) {
                    ReportsTabPeriodButtons(
                        range, customRangeState, periodState, customUseTodayState, kindState, showPeriodPickerState, periodLabelText,
                    )()
                }
                Spacer(Modifier.weight(1f))
                ReportsTabButtons(
                    onApplyJson, backupJson, snapshot, range, firstTxMs, kindState, filterSettingsState, activeSavedIdState,
                    suppressPersistState, customRangeState, periodState, totalsOnlyState, reconcileFilterState,
                    customUseTodayState, showSettingsDialogState,
                )()
                OutlinedButton(onClick = { showSaveDialogState.value = true }) { Text(t("Сохранить отчёт", "Save report")) }
                OutlinedButton(onClick = { showExportState.value = true }) { Text(t("Экспорт", "Export")) }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (kind) {
                    ReportKind.INCOME_EXPENSE -> IncomeExpenseReportPane(snapshot, range, reconcile, settings) { row ->
                        drill.value = DrillState(row.label, DesktopIncomeExpense.drill(snapshot, row, reconcile, settings))
                    }
                    // groupByOf is non-null for exactly these four kinds. A click with no column
                    // drills into the whole row, and the list is titled by the row label alone.
                    ReportKind.BY_PAYEE, ReportKind.BY_CATEGORY, ReportKind.BY_PROJECT, ReportKind.BY_CLASSIFICATION ->
                        ExpenseReportTablePane(snapshot, range, groupByOf(kind)!!, reconcile, settings, reportKindTitle(kind)) { row, col ->
                            val title = if (col == null) row.label else "${row.label} · ${col.label}"
                            drill.value = DrillState(title, DesktopReports.drillCell(snapshot, range, row, col, reconcile, settings))
                        }
                    // Balances, plan/fact and forecast report their own parameters into paneExport
                    // instead of using the period.
                    ReportKind.BALANCES -> AccountBalancesReportPane(snapshot) { date, ids ->
                        paneExport.balancesDate = date
                        paneExport.balancesIds = ids
                    }
                    ReportKind.TRANSACTIONS -> TransactionsReportPane(snapshot, range, reconcile, settings, onGoToAccount)
                    ReportKind.BUDGETS -> BudgetUsageReportPane(snapshot)
                    ReportKind.PLAN_FACT -> PlanFactReportPane(snapshot, { title, txs -> drill.value = DrillState(title, txs) }) { p, d ->
                        paneExport.planFactPeriod = p
                        paneExport.planFactDate = d
                    }
                    ReportKind.CAPITAL -> CapitalChangeReportPane(snapshot, range, settings) { row ->
                        drill.value = DrillState(row.label, DesktopCapitalChange.drill(snapshot, row, settings))
                    }
                    ReportKind.FORECAST -> ForecastReportPane(snapshot) { acc, days ->
                        paneExport.forecastAccountId = acc
                        paneExport.forecastDays = days
                    }
                }
            }
        }
    }

    // Picking CUSTOM opens the custom dialog and leaves the period unchanged until that dialog
    // confirms.
    if (showPeriodPickerState.value) {
        val presets = DesktopReportPeriods.pickerPresets()
        GlassListPickerDialog(
            title = t("Период", "Period"),
            items = presets.map { DesktopReportPeriods.shortLabel(it) },
            onDismiss = { showPeriodPickerState.value = false },
            onSelect = { i ->
                showPeriodPickerState.value = false
                val p = presets[i]
                if (p == ReportPeriod.CUSTOM) {
                    showCustomState.value = true
                } else {
                    periodState.value = p
                    // A preset is stored as this kind's preference right away; the custom range
                    // and the until-today flag are left as they were.
                    DesktopUiPrefs.setReportPeriod(kind.name, p.name)
                }
            },
            selectedIndex = presets.indexOf(periodState.value).takeIf { it >= 0 },
        )
    }
    if (showCustomState.value) {
        CustomPeriodDialog(range, customUseTodayState.value, onDismiss = { showCustomState.value = false }) { from, to, useToday ->
            showCustomState.value = false
            // Confirming sets the range, the until-today flag and the CUSTOM period together, and
            // stores CUSTOM as the kind's preference.
            customRangeState.value = DateRange(from, to)
            customUseTodayState.value = useToday
            periodState.value = ReportPeriod.CUSTOM
            DesktopUiPrefs.setReportPeriod(kind.name, ReportPeriod.CUSTOM.name)
        }
    }
    // The dialog starts from the merged settings. On confirm, its result becomes the filter holder
    // and is persisted as is, and totals and statuses are copied out so that later merges use
    // them.
    if (showSettingsDialogState.value) {
        ReportSettingsDialog(
            snapshot = snapshot,
            initial = settings,
            classLabel = DesktopUiPrefs.classificationLabel(),
            onDismiss = { showSettingsDialogState.value = false },
            onConfirm = { s ->
                showSettingsDialogState.value = false
                filterSettingsState.value = s
                totalsOnlyState.value = s.showTotalsOnly
                reconcileFilterState.value = s.selectedReconcileStatuses
                persistReportSettings(onApplyJson, backupJson, activeSavedIdState.value, suppressPersistState.value, s)
            },
        )
    }
    if (showSaveDialogState.value) {
        // Name and note are remembered inside this branch, so they start empty each time the save
        // dialog opens.
        val nameState = remember { mutableStateOf("") }
        val noteState = remember { mutableStateOf("") }
        val close = { showSaveDialogState.value = false }
        Dialog(onDismissRequest = close) {
            GlassCard(Modifier.widthIn(min = 380.dp, max = 520.dp)) {
                SaveReportContent(
                    backupJson, range, firstTxMs, kind, customRangeState.value, periodState.value, totalsOnlyState.value,
                    reconcileFilterState.value, customUseTodayState.value, filterSettingsState.value, onApplyJson,
                    nameState, noteState, close, remember { FocusRequester() },
                )
            }
        }
    }
    // The note and name holders are keyed on the report being edited, so opening another saved
    // report refills them.
    editSaved.value?.let { sr ->
        Dialog(onDismissRequest = { editSaved.value = null }) {
            GlassCard(Modifier.widthIn(min = 380.dp, max = 520.dp)) {
                ReportsTabEditContent(
                    remember { FocusRequester() }, backupJson, sr, remember(sr) { mutableStateOf(sr.note) }, range, firstTxMs,
                    onApplyJson, remember(sr) { mutableStateOf(TextFieldValue(sr.name)) }, kindState, customRangeState,
                    periodState, totalsOnlyState, reconcileFilterState, customUseTodayState, filterSettingsState, editSaved,
                )()
            }
        }
    }
    // Drill lists from every pane show in the same transactions dialog; dismissing it clears
    // drill.
    drill.value?.let { d ->
        Dialog(onDismissRequest = { drill.value = null }) {
            GlassCard(Modifier.widthIn(min = 480.dp, max = 720.dp)) {
                BudgetFactTransactionsDialog(d.title, d.txs) { drill.value = null }
            }
        }
    }
    if (showExportState.value) {
        // Index 1 selects HTML and index 0 selects CSV.
        val formats = listOf("CSV", "HTML")
        GlassListPickerDialog(
            title = t("Экспорт отчёта", "Export report"),
            items = formats,
            onDismiss = { showExportState.value = false },
            onSelect = { i ->
                showExportState.value = false
                val html = i == 1
                val label = if (kind in RANGE_KINDS) periodLabelText else ""
                val text = reportExportText(kind, html, snapshot, range, settings, paneExport, label)
                val name = reportKindTitle(kind).replace(Regex("[\\\\/:*?\"<>|]"), "_") + if (html) ".html" else ".csv"
                try {
                    // A cancelled save reports nothing. The suggested name is the kind's title
                    // with backslash, slash, colon, asterisk, question mark, quote, angle brackets
                    // and bar replaced by underscores, so "План / факт" becomes "План _ факт.csv".
                    saveExportFile(name, text)?.let { onStatus(t("Экспорт: $it", "Export: $it")) }
                } catch (e: IOException) {
                    // Write failures are shown as a status message instead of escaping the
                    // selection handler.
                    onStatus(t("Не удалось сохранить файл: ${e.message}", "Could not save file: ${e.message}"))
                }
            },
            selectedIndex = null,
        )
    }
}

/** Custom range: from / to dates, or up to today; Apply hands on whole days. */
@Composable
private fun CustomPeriodDialog(
    range: DateRange,
    useTodayInitial: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (Long, Long, Boolean) -> Unit,
) {
    // Start values come from the current range and are remembered once each time the dialog opens.
    val fromMs = remember { mutableStateOf(range.fromMs) }
    val toMs = remember { mutableStateOf(range.toMs) }
    val useToday = remember { mutableStateOf(useTodayInitial) }
    val zone = ZoneId.systemDefault()
    // Converts a timestamp to a calendar day in the system time zone.
    fun day(ms: Long) = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(min = 360.dp, max = 460.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(t("Произвольный период", "Custom period"), style = MaterialTheme.typography.titleMedium)
                DateField(fromMs.value, { fromMs.value = it }, t("С", "From"))
                // With until-today checked, no end date is asked for.
                if (!useToday.value) DateField(toMs.value, { toMs.value = it }, t("По", "To"))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(useToday.value, { useToday.value = it })
                    Text(t("По сегодня", "Until today"))
                }
                GlassDialogFooter(onCancel = onDismiss) {
                    // The start moves to the first millisecond of its day. The end becomes one
                    // millisecond before the next day begins, so the chosen end day runs to
                    // 23:59:59.999 local time.
                    CustomReportPeriodFooterAction(useToday, toMs, fromMs) { from, to, today ->
                        onConfirm(
                            day(from).atStartOfDay(zone).toInstant().toEpochMilli(),
                            day(to).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1,
                            today,
                        )
                    }
                }
            }
        }
    }
}
