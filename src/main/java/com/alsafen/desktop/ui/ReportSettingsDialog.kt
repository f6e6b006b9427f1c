/*
 * Edits a report's settings in a modal dialog. ReportSettingsDialog copies each field of the
 * incoming DesktopReportSettings into its own Compose state and lets nested picker dialogs change
 * those states. When the dialog is dismissed it passes all of them to applySettings, which copies
 * the initial settings and hands the result to onConfirm. Picker overlays are driven by boolean
 * flags shared with the content composable, and each picker clears its own flag when it selects,
 * saves or closes. Stored values use fixed keys such as "months", "chart" or "NONE", while the
 * screen shows DesktopStrings.t labels, and small helpers convert between the two.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.alsafen.desktop.ledger.DesktopReportSettings
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.refsearch.ReferenceSearch

/**
 * Colour of the dot beside the NONE status in ReconcileMultiPickerDialog; CLEARED uses the next
 * constant and RECONCILED uses accentGreen.
 */
private val ReconcileNoneColor = Color(0xFF9E9E9E)

private val ReconcileClearedColor = Color(0xFFFFB300)

/**
 * Pairs each stored grouping key with its on-screen label; the grouping picker shows the labels
 * and writes back the key at the chosen index, so the order of this list is the picker's order.
 */
private fun groupingOptions() = listOf(
    "days" to DesktopStrings.t("Дням", "Days"),
    "weeks" to DesktopStrings.t("Неделям", "Weeks"),
    "months" to DesktopStrings.t("Месяцам", "Months"),
    "quarters" to DesktopStrings.t("Кварталам", "Quarters"),
    "years" to DesktopStrings.t("Годам", "Years"),
)

/** Maps a stored view type to the "chart" or "text" key. */
private fun viewTypeKey(stored: String): String =
    if (DesktopReportCharts.isChartView(stored)) "chart" else "text"

/**
 * A "chart" key gets the chart label; any other key, including an unknown one, gets the
 * text-report label.
 */
internal fun viewTypeLabel(key: String): String = if (key == "chart")
    DesktopStrings.t("График", "Chart")
else
    DesktopStrings.t("Текстовый отчёт", "Text report")

/**
 * Value written back into viewType; unlike viewTypeLabel it is the Russian text whatever the
 * interface language, and any key other than "chart" persists as the text report.
 */
private fun viewTypePersist(key: String): String = if (key == "chart")
    "График"
else
    "Текстовый отчёт"

/**
 * This order is the view picker's row order, and its selected index is found by looking up the
 * current key here.
 */
private fun viewTypeKeys() = listOf("text", "chart")

/** Dialog for editing report settings; dismissing it applies the changes. */
@Composable
fun ReportSettingsDialog(
    snapshot: LedgerSnapshot,
    initial: com.alsafen.desktop.ledger.DesktopReportSettings,
    classLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (com.alsafen.desktop.ledger.DesktopReportSettings) -> Unit,
) {
    // All settings states below are keyed on initial, so passing a different settings object drops
    // unsaved edits and reloads from it. A blank stored view type is replaced by the text-report
    // name before viewTypeKey maps it to "chart" or "text".
    val viewKey = remember(initial) { mutableStateOf(viewTypeKey(initial.viewType.ifBlank { "Текстовый отчёт" })) }
    // A blank grouping falls back to "months"; an unknown non-blank value is kept as it is and
    // leaves the grouping picker with no highlighted row.
    val grouping = remember(initial) { mutableStateOf(initial.grouping.ifBlank { "months" }) }
    // Rebuilt on every recomposition rather than remembered.
    val groupingOpts = groupingOptions()
    val accountIds = remember(initial) { mutableStateOf(initial.selectedAccountIds) }
    val payeeIds = remember(initial) { mutableStateOf(initial.selectedPayeeIds) }
    val categoryIds = remember(initial) { mutableStateOf(initial.selectedCategoryIds) }
    val projectIds = remember(initial) { mutableStateOf(initial.selectedProjectIds) }
    val classIds = remember(initial) { mutableStateOf(initial.selectedClassificationIds) }
    // An empty stored set means no status filter, so it is shown with all three statuses checked;
    // applySettings turns a full set back into an empty one.
    val reconcile = remember(initial) {
        mutableStateOf(
            initial.selectedReconcileStatuses.ifEmpty {
                setOf("NONE", "CLEARED", "RECONCILED")
            }
        )
    }
    val showTransfers = remember(initial) { mutableStateOf(initial.showTransfers) }
    val showNoCategory = remember(initial) { mutableStateOf(initial.showNoCategory) }
    val showZeroBalance = remember(initial) { mutableStateOf(initial.showZeroBalance) }
    // An empty filter starts as a plain empty value; a non-empty one is built by
    // selectedTextFieldValue.
    val textFilterField = remember(initial) {
        mutableStateOf(
            if (initial.textFilter.isEmpty()) {
                TextFieldValue("")
            } else {
                selectedTextFieldValue(initial.textFilter)
            }
        )
    }
    // Reading the text here subscribes this composable to the field's state, so every keystroke
    // recomposes it and applyEdits always sees the current filter.
    val textFilter = textFilterField.value.text
    val showPaired = remember(initial) { mutableStateOf(initial.showPairedCategories) }
    val showNested = remember(initial) { mutableStateOf(initial.showNestedCategories) }
    val showIncomeInPicker = remember(initial) { mutableStateOf(initial.showIncomeInPicker) }
    val showExpenseInPicker = remember(initial) { mutableStateOf(initial.showExpenseInPicker) }
    val convertCurrency = remember(initial) { mutableStateOf(initial.convertCurrency) }
    val showTotalsOnly = remember(initial) { mutableStateOf(initial.showTotalsOnly) }
    val comparePrev = remember(initial) { mutableStateOf(initial.compareWithPrevious) }

    // These visibility flags are not keyed on initial, so an open picker stays open when the
    // settings are reloaded.
    val showViewPicker = remember { mutableStateOf(false) }
    val showGroupingPicker = remember { mutableStateOf(false) }
    val showAccounts = remember { mutableStateOf(false) }
    val showPayees = remember { mutableStateOf(false) }
    val showCategories = remember { mutableStateOf(false) }
    val showProjects = remember { mutableStateOf(false) }
    val showClasses = remember { mutableStateOf(false) }
    val showReconcile = remember { mutableStateOf(false) }

    // Closing the dialog any way other than Cancel applies the edits rather than discarding them.
    fun applyEdits() = applySettings(
        onConfirm, textFilter, initial, viewKey, grouping, accountIds, payeeIds, categoryIds, projectIds, classIds,
        reconcile, showTransfers, showNoCategory, showZeroBalance, showPaired, showNested, showIncomeInPicker,
        showExpenseInPicker, convertCurrency, showTotalsOnly, comparePrev,
    )

    // Dismissal commits through applyEdits; onDismiss is only handed to the content composable and
    // is not called here.
    Dialog(onDismissRequest = { applyEdits() }) {
        GlassCard(
            modifier = Modifier
                .widthIn(min = 420.dp, max = 560.dp)
                .heightIn(max = 640.dp),
        ) {
            // The content receives the same MutableState holders declared above, so any change it
            // makes is seen by the pickers below and by applyEdits; its result is invoked at once.
            ReportSettingsDialogContent(
                onDismiss, groupingOpts, classLabel, textFilterField, onConfirm, viewKey, grouping, accountIds, payeeIds,
                categoryIds, projectIds, classIds, reconcile, showTransfers, showNoCategory, showZeroBalance, showPaired,
                showNested, showIncomeInPicker, showExpenseInPicker, convertCurrency, showTotalsOnly, comparePrev,
                textFilter, initial, showViewPicker, showGroupingPicker, showAccounts, showPayees, showCategories,
                showProjects, showClasses, showReconcile,
            )()
        }
    }

    // Each picker below is composed after the main Dialog and is shown only while its flag is
    // true; selecting or closing clears the flag.
    if (showViewPicker.value) {
        val keys = viewTypeKeys()
        // selectedIndex is null when viewKey is not in keys, so no row is highlighted.
        GlassListPickerDialog(
            title = DesktopStrings.t("Вид отчёта", "Report view"),
            items = keys.map { viewTypeLabel(it) },
            onDismiss = { showViewPicker.value = false },
            onSelect = {
                viewKey.value = keys[it]
                showViewPicker.value = false
            },
            selectedIndex = keys.indexOf(viewKey.value).takeIf { it >= 0 },
        )
    }

    // For example, grouping "weeks" highlights index 1; a stored value not in the list gives -1,
    // which takeIf turns into null.
    if (showGroupingPicker.value) {
        GlassListPickerDialog(
            title = DesktopStrings.t("Группировать по", "Group by"),
            items = groupingOpts.map { it.second },
            onDismiss = { showGroupingPicker.value = false },
            onSelect = {
                grouping.value = groupingOpts[it].first
                showGroupingPicker.value = false
            },
            selectedIndex = groupingOpts.indexOfFirst { it.first == grouping.value }.takeIf { it >= 0 },
        )
    }

    // Accounts and payees are listed as (id, name) pairs sorted by name. The saved set is passed
    // to allMeansEmpty together with every snapshot id before it replaces the stored ids.
    if (showAccounts.value) {
        IdMultiPickerDialog(
            title = DesktopStrings.t("Счета", "Accounts"),
            items = DisplaySort.sortedByName(snapshot.accounts) { it.name }.map { it.id to it.name },
            selected = accountIds.value,
            onDismiss = { showAccounts.value = false },
            onSave = {
                accountIds.value = DesktopReportSettings.allMeansEmpty(it, snapshot.accounts.map { a -> a.id })
                showAccounts.value = false
            },
        )
    }
    if (showPayees.value) {
        IdMultiPickerDialog(
            title = DesktopStrings.t("Контрагенты", "Payees"),
            items = DisplaySort.sortedByName(snapshot.payees) { it.name }.map { it.id to it.name },
            selected = payeeIds.value,
            onDismiss = { showPayees.value = false },
            onSave = {
                payeeIds.value = DesktopReportSettings.allMeansEmpty(it, snapshot.payees.map { p -> p.id })
                showPayees.value = false
            },
        )
    }
    // Categories keep snapshot order and carry parentId so the tree picker can nest them. The
    // income and expense toggles write straight into this dialog's state, so their last values are
    // saved with the settings.
    if (showCategories.value) {
        GlassMultiTreePickerDialog(
            title = DesktopStrings.t("Категории", "Categories"),
            items = snapshot.categories.map {
                TreePickerItem(
                    id = it.id,
                    name = it.name,
                    parentId = it.parentId,
                    categoryType = when {
                        // The type is matched case-insensitively, so "income" becomes "INCOME";
                        // any type other than income or expense passes through unchanged.
                        it.type.equals("INCOME", ignoreCase = true) -> "INCOME"
                        it.type.equals("EXPENSE", ignoreCase = true) -> "EXPENSE"
                        else -> it.type
                    },
                )
            },
            selected = categoryIds.value,
            onDismiss = { showCategories.value = false },
            onSave = {
                categoryIds.value = DesktopReportSettings.allMeansEmpty(it, snapshot.categories.map { c -> c.id })
                showCategories.value = false
            },
            showCategoryFilter = true,
            showIncome = showIncomeInPicker.value,
            showExpense = showExpenseInPicker.value,
            onShowIncomeChange = { showIncomeInPicker.value = it },
            onShowExpenseChange = { showExpenseInPicker.value = it },
        )
    }
    // Projects form their tree from parentProjectId; this picker gets no category filter.
    if (showProjects.value) {
        GlassMultiTreePickerDialog(
            title = DesktopStrings.t("Проекты", "Projects"),
            items = snapshot.projects.map { TreePickerItem(it.id, it.name, it.parentProjectId) },
            selected = projectIds.value,
            onDismiss = { showProjects.value = false },
            onSave = {
                projectIds.value = DesktopReportSettings.allMeansEmpty(it, snapshot.projects.map { p -> p.id })
                showProjects.value = false
            },
        )
    }
    // The title comes from classLabel, and the tree is built from each classification's parentId.
    if (showClasses.value) {
        GlassMultiTreePickerDialog(
            title = classLabel,
            items = snapshot.classifications.map {
                TreePickerItem(it.id, it.name, it.parentId)
            },
            selected = classIds.value,
            onDismiss = { showClasses.value = false },
            onSave = {
                classIds.value = DesktopReportSettings.allMeansEmpty(it, snapshot.classifications.map { c -> c.id })
                showClasses.value = false
            },
        )
    }
    // The chosen set is stored as it is; an empty set or all three statuses are collapsed to no
    // filter only in applySettings.
    if (showReconcile.value) {
        ReconcileMultiPickerDialog(
            selected = reconcile.value,
            onDismiss = { showReconcile.value = false },
            onSave = {
                reconcile.value = it
                showReconcile.value = false
            },
        )
    }
}

/**
 * The whole row is clickable and flips the current value; the Checkbox itself reports its new
 * value through the same callback.
 */
@Composable
internal fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) }.padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked, onCheckedChange)
        Text(label)
    }
}

/**
 * Edits a draft copy of selected and commits it through onSave both on Done and on dismissal, so
 * closing the dialog keeps the changes.
 */
@Composable
private fun IdMultiPickerDialog(
    title: String,
    items: List<Pair<Long, String>>,
    selected: Set<Long>,
    onDismiss: () -> Unit,
    onSave: (Set<Long>) -> Unit,
) {
    // Keyed on selected, so a new incoming selection replaces any unsaved draft.
    val draft = remember(selected) { mutableStateOf(selected) }
    var filter by remember { mutableStateOf("") }
    val searchFocus = remember { FocusRequester() }
    // Runs once when the picker enters composition; runCatching swallows any exception from
    // requestFocus so the dialog still opens.
    LaunchedEffect(Unit) {
        runCatching { searchFocus.requestFocus() }
    }
    // Recomputed only when the items or the search text change; the search matches against each
    // pair's name.
    val filtered = remember(items, filter) {
        ReferenceSearch.filter(items, filter) { it.second }
    }
    Dialog(onDismissRequest = { onSave(draft.value) }) {
        GlassCard(
            modifier = Modifier
                .widthIn(min = 360.dp, max = 520.dp)
                .heightIn(max = 560.dp),
        ) {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    value = filter,
                    onValueChange = { filter = it },
                    placeholder = { Text(DesktopStrings.t("Поиск…", "Search…")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().focusRequester(searchFocus),
                )
                Row {
                    // All selects every item, including items hidden by the current search.
                    TextButton(
                        onClick = {
                            draft.value = items.map { it.first }.toSet()
                        },
                    ) { Text(DesktopStrings.t("Все", "All")) }
                    TextButton(onClick = { draft.value = emptySet() }) {
                        Text(DesktopStrings.t("Снять", "Clear"))
                    }
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { onSave(draft.value) }) {
                        Text(DesktopStrings.t("Готово", "Done"))
                    }
                }
                // Takes the remaining height and scrolls. Only filtered items are listed, but
                // toggles change the full draft, so hidden selections stay selected.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    filtered.forEach { (id, name) ->
                        ToggleRow(name, id in draft.value) {
                            // For example, checking id 7 with draft {3} gives {3, 7}, and
                            // unchecking it again gives {3}.
                            draft.value = if (it) draft.value + id else draft.value - id
                        }
                    }
                }
            }
        }
    }
}

/**
 * Uses the same draft-and-commit pattern as IdMultiPickerDialog over three fixed status keys, each
 * shown with a coloured dot.
 */
@Composable
fun ReconcileMultiPickerDialog(
    selected: Set<String>,
    onDismiss: () -> Unit,
    onSave: (Set<String>) -> Unit,
) {
    // Each triple holds the stored key, the label and the dot colour; list order is display order.
    val options = listOf(
        Triple("NONE", DesktopStrings.t("Без метки", "Unmarked"), ReconcileNoneColor),
        Triple("CLEARED", DesktopStrings.t("Чистая", "Cleared"), ReconcileClearedColor),
        Triple("RECONCILED", DesktopStrings.t("Согласованная", "Reconciled"), accentGreen),
    )
    val draft = remember(selected) { mutableStateOf(selected) }
    Dialog(onDismissRequest = { onSave(draft.value) }) {
        GlassCard(
            modifier = Modifier.widthIn(min = 320.dp, max = 440.dp),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(
                    DesktopStrings.t("Статус транзакции", "Transaction status"),
                    style = MaterialTheme.typography.titleMedium,
                )
                Row {
                    // All writes the three keys literally, the same set ReportSettingsDialog uses
                    // when nothing is stored.
                    TextButton(onClick = { draft.value = setOf("NONE", "CLEARED", "RECONCILED") }) {
                        Text(DesktopStrings.t("Все", "All"))
                    }
                    TextButton(onClick = { draft.value = emptySet() }) {
                        Text(DesktopStrings.t("Снять", "Clear"))
                    }
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { onSave(draft.value) }) {
                        Text(DesktopStrings.t("Готово", "Done"))
                    }
                }
                // sel is read during composition; the row click flips using it, while the Checkbox
                // receives the new value directly.
                options.forEach { (key, name, color) ->
                    val sel = key in draft.value
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { draft.value = if (sel) draft.value - key else draft.value + key }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("● ", color = color)
                        Checkbox(sel, { draft.value = if (it) draft.value + key else draft.value - key })
                        Text(name)
                    }
                }
            }
        }
    }
}

/**
 * Zero shows the caller's whole label because an empty selection means no filter; otherwise n = 4
 * gives "Selected: 4".
 */
internal fun countLabel(n: Int, whole: String) = if (n == 0) whole else DesktopStrings.t("Выбрано: ", "Selected: ") + n

/**
 * Hands the edited settings to [onConfirm]. Copying from [initial] keeps every field the dialog does not
 * edit.
 */
internal fun applySettings(
    onConfirm: (DesktopReportSettings) -> Unit,
    textFilter: String,
    initial: DesktopReportSettings,
    viewKey: MutableState<String>,
    grouping: MutableState<String>,
    accountIds: MutableState<Set<Long>>,
    payeeIds: MutableState<Set<Long>>,
    categoryIds: MutableState<Set<Long>>,
    projectIds: MutableState<Set<Long>>,
    classIds: MutableState<Set<Long>>,
    reconcile: MutableState<Set<String>>,
    showTransfers: MutableState<Boolean>,
    showNoCategory: MutableState<Boolean>,
    showZeroBalance: MutableState<Boolean>,
    showPaired: MutableState<Boolean>,
    showNested: MutableState<Boolean>,
    showIncomeInPicker: MutableState<Boolean>,
    showExpenseInPicker: MutableState<Boolean>,
    convertCurrency: MutableState<Boolean>,
    showTotalsOnly: MutableState<Boolean>,
    comparePrev: MutableState<Boolean>,
) {
    // Reads each state's current value at call time and runs synchronously. The text filter is
    // trimmed, so "  rent " is saved as "rent".
    onConfirm(
        initial.copy(
            viewType = viewTypePersist(viewKey.value),
            grouping = grouping.value,
            selectedAccountIds = accountIds.value,
            selectedPayeeIds = payeeIds.value,
            selectedCategoryIds = categoryIds.value,
            selectedProjectIds = projectIds.value,
            selectedClassificationIds = classIds.value,
            // All three statuses selected means no status filter.
            selectedReconcileStatuses = reconcile.value.takeIf {
                // For example, {NONE, CLEARED} is kept, while {NONE, CLEARED, RECONCILED} and {}
                // both become emptySet(), which means no status filter.
                it.isNotEmpty() && it.size < 3
            } ?: emptySet(),
            showTransfers = showTransfers.value,
            showNoCategory = showNoCategory.value,
            showZeroBalance = showZeroBalance.value,
            textFilter = textFilter.trim(),
            showPairedCategories = showPaired.value,
            showNestedCategories = showNested.value,
            showIncomeInPicker = showIncomeInPicker.value,
            showExpenseInPicker = showExpenseInPicker.value,
            convertCurrency = convertCurrency.value,
            compareWithPrevious = comparePrev.value,
            showTotalsOnly = showTotalsOnly.value,
        )
    )
}
