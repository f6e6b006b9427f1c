/*
 * Shows a ledger snapshot's balances as of one chosen day. The day, the list-or-chart view and the
 * set of account ids feed DesktopAccountBalances.compute, which yields the date label, total
 * capital and groups drawn below. The view and the account set are read from and written to
 * DesktopUiPrefs, while the day starts at today and is kept only for this composition. The private
 * picker dialog edits a draft copy of the selection and hands it back only on OK, and the pane
 * then saves it to the prefs.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.alsafen.desktop.ledger.DesktopAccountBalances
import com.alsafen.desktop.ledger.DesktopCapital
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.TxCardFormat
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.expenseColor
import com.alsafen.desktop.theme.glassBorder
import com.alsafen.desktop.theme.textMuted
import com.alsafen.refsearch.ReferenceSearch

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Bar colors in chart mode, picked from each group's type name: blue is the fallback when neither
 * the cash nor the credit words match.
 */
private val BankBlue = Color(0xFF2196F3)
private val CashGreen = Color(0xFF4CAF50)
private val CreditOrange = Color(0xFFFF9800)

/**
 * onExportState defaults to a no-op, so callers that don't export can omit it.
 */
@Composable
fun AccountBalancesReportPane(
    snapshot: LedgerSnapshot,
    onExportState: (date: LocalDate, selected: Set<Long>) -> Unit = { _, _ -> },
) {
    // Starts at today by the system clock and is not persisted, unlike the view mode and the
    // account selection.
    var date by remember { mutableStateOf(LocalDate.now()) }
    var showDatePicker by remember { mutableStateOf(false) }
    // Persisted via DesktopUiPrefs.
    var chartView by remember { mutableStateOf(DesktopUiPrefs.balanceReportChartView()) }
    var showAccountsPicker by remember { mutableStateOf(false) }

    val accounts = snapshot.accounts
    // Ids of non-archived accounts, rebuilt only when the accounts list changes; used as the
    // fallback selection.
    val openIds = remember(accounts) { accounts.filter { !it.isArchived }.map { it.id }.toSet() }

    // Selected set persisted via DesktopUiPrefs; defaults to all open accounts.
    var selectedIds by remember(openIds) {
        // A saved selection wins whenever one exists, even if it names archived accounts; only a
        // null from the prefs falls back to every open account. Keying on openIds re-reads the
        // prefs when the open set changes.
        mutableStateOf(DesktopUiPrefs.balanceReportAccountIds() ?: openIds)
    }

    // Recomputed whenever the snapshot, the day or the selection changes, so the date label, total
    // and groups always match the current inputs.
    val state = remember(snapshot, date, selectedIds) {
        DesktopAccountBalances.compute(snapshot, date, selectedIds)
    }

    // Runs once on first composition and again after each change of day or selection, giving the
    // caller the same inputs the report was computed from.
    LaunchedEffect(date, selectedIds) { onExportState(date, selectedIds) }

    // Symbol of the snapshot's base currency, used for the capital total and the group totals.
    val symbol = DesktopCapital.symbolFor(snapshot.baseCurrencyCode, snapshot)

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                DesktopStrings.t("Остатки по счетам", "Account balances"),
                style = MaterialTheme.typography.titleLarge,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Opens the account picker.
                OutlinedButton(onClick = { showAccountsPicker = true }) { Text("…") }
                // This pair switches to list mode: the button is filled while list mode is active
                // and outlined otherwise, and each click also writes the choice to the prefs.
                if (!chartView) Button(onClick = { chartView = false; DesktopUiPrefs.setBalanceReportChartView(false) }) { Text(DesktopStrings.t("📊", "📊")) }
                else OutlinedButton(onClick = { chartView = false; DesktopUiPrefs.setBalanceReportChartView(false) }) { Text(DesktopStrings.t("📊", "📊")) }
                // Same pattern for chart mode, so exactly one of the two mode buttons is filled at
                // a time.
                if (chartView) Button(onClick = { chartView = true; DesktopUiPrefs.setBalanceReportChartView(true) }) { Text(DesktopStrings.t("📊 График", "📊 Chart")) }
                else OutlinedButton(onClick = { chartView = true; DesktopUiPrefs.setBalanceReportChartView(true) }) { Text(DesktopStrings.t("📊 График", "📊 Chart")) }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Day stepping has no bounds here; each step changes date and so triggers a recompute
            // and an export callback.
            OutlinedButton(onClick = { date = date.minusDays(1) }) { Text("◀") }
            // Clicking the label opens the date picker dialog defined at the bottom of the pane.
            TextButton(onClick = { showDatePicker = true }) {
                Text(state.dateLabel, color = accentGreen, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            }
            OutlinedButton(onClick = { date = date.plusDays(1) }) { Text("▶") }
        }

        GlassCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    DesktopStrings.t("Капитал на ", "Capital on ") + state.dateLabel,
                    color = accentGreen,
                    fontSize = 14.sp,
                )
                // Zero counts as non-negative and is shown in the accent green; only a negative
                // total uses the expense color.
                Text(
                    "$symbol ${TxCardFormat.formatAmount(state.totalCapital)}",
                    color = if (state.totalCapital >= 0) accentGreen else expenseColor(),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        if (chartView) {
            // One bar per group, valued by the group total; per-account rows are not shown in
            // chart mode.
            val chartItems = state.groups.map { g ->
                DesktopBarItem(
                    label = g.typeName,
                    value = g.total,
                    color = when {
                        // Matching is case-insensitive by substring and the cash test runs first,
                        // so a type named "Cash credit" gets green, "Credit card" gets orange and
                        // "Bank account" gets blue.
                        g.typeName.contains("Наличн", ignoreCase = true) ||
                        g.typeName.contains("Cash", ignoreCase = true) -> CashGreen
                        g.typeName.contains("Кредит", ignoreCase = true) ||
                        g.typeName.contains("Credit", ignoreCase = true) -> CreditOrange
                        else -> BankBlue
                    },
                )
            }
            // In chart mode an empty group list still reaches the chart; the no-data message below
            // appears only in list mode.
            DesktopBarChart(
                data       = chartItems,
                horizontal = true,
                formatValue = { TxCardFormat.formatAmount(it) },
            )
        } else if (state.groups.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center,
            ) { Text(DesktopStrings.noData(), color = textMuted) }
        } else {
            // Scroll state shared by the column and the scrollbar so the two stay in step.
            val vScroll = rememberScrollState()
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // The 12 dp end padding leaves room for the scrollbar, which is drawn over the
                // right edge of the same box.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(end = 12.dp)
                        .verticalScroll(vScroll),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    state.groups.forEach { group ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(group.typeName, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                                // Group totals use the base currency symbol and the same sign rule
                                // as the capital total.
                                Text(
                                    "$symbol ${TxCardFormat.formatAmount(group.total)}",
                                    color = if (group.total >= 0) accentGreen else expenseColor(),
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            group.accounts.forEach { row ->
                                val accSymbol = DesktopCapital.symbolFor(row.account.currencyCode, snapshot)
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    Text(row.account.name, modifier = Modifier.weight(1f))
                                    // Unlike the totals, a zero or positive balance here uses the
                                    // normal text color rather than green.
                                    Text(
                                        "$accSymbol ${TxCardFormat.formatAmount(row.balance)}",
                                        color = if (row.balance < 0) expenseColor() else MaterialTheme.colorScheme.onSurface,
                                    )
                                }
                            }
                            HorizontalDivider(color = glassBorder)
                        }
                    }
                }
                val adapter = rememberScrollbarAdapter(vScroll)
                VerticalScrollbar(
                    adapter,
                    Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .padding(vertical = 4.dp),
                )
            }
        }
    }

    if (showDatePicker) {
        // The picker takes and returns local millis; the chosen day is read back in the same zone.
        val ms = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Dismissing only closes the dialog; the day changes only through onDateSelected.
        DesktopDatePickerDialog(
            initialDateMillis = ms,
            onDateSelected = { millis ->
                date = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()
                showDatePicker = false
            },
            onDismiss = { showDatePicker = false },
        )
    }

    if (showAccountsPicker) {
        // Cancel drops any edits; OK replaces the selection, saves it to the prefs and closes the
        // dialog, which recomputes the report.
        AccountsMultiPickerDialog(
            snapshot = snapshot,
            selectedIds = selectedIds,
            onDismiss = { showAccountsPicker = false },
            onSave = { ids ->
                selectedIds = ids
                DesktopUiPrefs.setBalanceReportAccountIds(ids)
                showAccountsPicker = false
            },
        )
    }
}

/**
 * Checkbox list of all accounts sorted by name, with a text filter; changes stay in a local draft
 * until OK.
 */
@Composable
private fun AccountsMultiPickerDialog(
    snapshot: LedgerSnapshot,
    selectedIds: Set<Long>,
    onDismiss: () -> Unit,
    onSave: (Set<Long>) -> Unit,
) {
    // Built from snapshot.accounts without the archive filter, so archived accounts are listed and
    // can be selected too.
    val accounts = remember(snapshot.accounts) {
        DisplaySort.sortedByName(snapshot.accounts) { it.name }
    }
    // The draft resets to the incoming selection whenever that set changes, so edits never leak
    // into the pane before OK.
    var draft by remember(selectedIds) { mutableStateOf(selectedIds) }
    var filter by remember { mutableStateOf("") }

    val searchFocus = remember { FocusRequester() }
    // Focus the search field when the dialog opens.
    LaunchedEffect(Unit) { runCatching { searchFocus.requestFocus() } }

    // A blank or whitespace-only filter shows every account; any other text is matched against
    // names by ReferenceSearch.
    val filtered = remember(accounts, filter) {
        if (filter.isBlank()) accounts
        else ReferenceSearch.filter(accounts, filter) { it.name }
    }

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(min = 360.dp, max = 520.dp).heightIn(max = 560.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(DesktopStrings.t("Показать счета", "Show accounts"), style = MaterialTheme.typography.titleMedium)
                // Selects every listed account, archived ones included, regardless of the current
                // filter text.
                OutlinedButton(onClick = { draft = accounts.map { it.id }.toSet() }) {
                    Text(DesktopStrings.t("✓ Все", "✓ All"))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = filter,
                        onValueChange = { filter = it },
                        label = { Text(DesktopStrings.t("Фильтр", "Filter")) },
                        singleLine = true,
                        modifier = Modifier.weight(1f).focusRequester(searchFocus),
                    )
                    // The clear button appears for any non-empty text, including whitespace that
                    // leaves the list unfiltered.
                    if (filter.isNotEmpty()) {
                        TextButton(onClick = { filter = "" }) { Text("✕") }
                    }
                }
                // With fill set to false the list shrinks to its content when short but stops at
                // the card's 560 dp height limit.
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f, fill = false)) {
                    // Rows are keyed by account id, so ids in the list must be unique for the lazy
                    // list to accept them.
                    items(filtered, key = { it.id }) { account ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = account.id in draft,
                                onCheckedChange = { checked ->
                                    val all = account.id in draft
                                    draft = when {
                                        checked && !all -> draft + account.id
                                        !checked && all -> draft - account.id
                                        else -> draft
                                    }
                                },
                            )
                            Text(account.name, maxLines = 2, modifier = Modifier.weight(1f))
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                    TextButton(onClick = onDismiss) { Text(DesktopStrings.t("Отмена", "Cancel")) }
                    // Nothing here blocks an empty draft, so OK can save a selection with no
                    // accounts.
                    Button(onClick = { onSave(draft) }) { Text(DesktopStrings.t("ОК", "OK")) }
                }
            }
        }
    }
}
