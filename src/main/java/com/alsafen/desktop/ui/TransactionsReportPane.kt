/*
 * Renders a ledger transactions report as a table that the user can filter by type, sort by date
 * and scroll both ways. TransactionsReportPane fetches rows through DesktopReports.forReports,
 * narrows them by the chosen type, orders them by date, caps them at MAX_TX_ROWS and passes what
 * remains to groupBySubPeriod. The labelled groups that come back become sticky headers above
 * TxTableRow rows. The fetched, filtered, sorted and grouped lists are each remembered on their
 * own inputs, so changing only the sort reuses the fetched and filtered lists. The header row and
 * the lazy list share one horizontal scroll state, so HeaderRow and TxTableRow must keep the same
 * column widths in the same order.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

import com.alsafen.desktop.ledger.DateRange
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopDateFormats
import com.alsafen.desktop.ledger.DesktopExpenseTableBuilder
import com.alsafen.desktop.ledger.DesktopReportColumns
import com.alsafen.desktop.ledger.DesktopReportSettings
import com.alsafen.desktop.ledger.DesktopReports
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.TxCardFormat
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.expenseColor
import com.alsafen.desktop.theme.glassBorder
import com.alsafen.desktop.theme.incomeColor
import com.alsafen.desktop.theme.textMuted
import com.alsafen.desktop.theme.transferColor

/**
 * Cap on rows drawn. Rows past it are dropped after sorting, and both the toolbar counter and a
 * list footer say so; for example, 1500 matching rows show the first 1000 and the counter reads
 * "Showing 1000 of 1500".
 */
private const val MAX_TX_ROWS = 1000

/**
 * Transactions report: type filter and date sort toolbar, rows grouped by sub-period and
 * capped at [MAX_TX_ROWS]. Fixed column set for ledger rows (no generic template).
 */
@Composable
fun TransactionsReportPane(
    snapshot: LedgerSnapshot,
    range: DateRange,
    reconcile: Set<String>?,
    settings: DesktopReportSettings,
    onGoToAccount: ((DesktopAccount, Long) -> Unit)? = null,
) {
    // The enum order must match the four type picker items (all, income, expenses, transfers),
    // because the picker uses typeFilter.ordinal as its selected index and maps a choice back
    // through TxReportType.entries[it].
    var typeFilter by remember { mutableStateOf(TxReportType.ALL) }
    var sort by remember { mutableStateOf(TxReportSort.DESC) }
    var showTypePicker by remember { mutableStateOf(false) }
    var showSortPicker by remember { mutableStateOf(false) }

    // typeFilter is a key here because choosing TRANSFER changes the settings passed to
    // forReports; without that key, switching to transfers would keep the list fetched under the
    // old settings.
    val all = remember(snapshot, range, reconcile, settings, typeFilter) {
        // Choosing the transfers type shows the transfer legs even with the settings' "Show transfers" off.
        DesktopReports.forReports(
            snapshot, range, reconcile,
            if (typeFilter == TxReportType.TRANSFER) settings.copy(showTransfers = true) else settings,
        )
    }
    // Matching on type ignores case. Any row with a transferNote is left out of INCOME and
    // EXPENSE, so transfer legs appear only under ALL or TRANSFER.
    val filtered = remember(all, typeFilter) {
        all.filter { tx ->
            when (typeFilter) {
                TxReportType.ALL -> true
                TxReportType.INCOME -> tx.type.equals("INCOME", true) && tx.transferNote == null
                TxReportType.EXPENSE -> tx.type.equals("EXPENSE", true) && tx.transferNote == null
                TxReportType.TRANSFER -> tx.transferNote != null
            }
        }
    }
    // sortedBy and sortedByDescending are stable, so rows with equal dateMs keep their filtered
    // order in either direction.
    val sorted = remember(filtered, sort) {
        if (sort == TxReportSort.ASC) {
            filtered.sortedBy { it.dateMs }
        } else {
            filtered.sortedByDescending { it.dateMs }
        }
    }
    // Truncation runs after sorting, so newest-first keeps the 1000 newest rows and oldest-first
    // keeps the 1000 oldest.
    val truncated = sorted.size > MAX_TX_ROWS
    val display = if (truncated) sorted.take(MAX_TX_ROWS) else sorted
    val grouping = settings.grouping
    // The sort direction is passed so the groups come out in the same order as the rows inside
    // them.
    val groups = remember(display, grouping, sort) {
        groupBySubPeriod(display, range, grouping, ascending = sort == TxReportSort.ASC)
    }
    // One scroll state drives both the header and the list body, so the header columns stay lined
    // up over the cells while the rows scroll sideways.
    val hScroll = rememberScrollState()

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(onClick = { showTypePicker = true }) {
                Text(
                    when (typeFilter) {
                        TxReportType.ALL -> DesktopStrings.t("Тип: все", "Type: all")
                        TxReportType.INCOME -> DesktopStrings.t("Тип: доходы", "Type: income")
                        TxReportType.EXPENSE -> DesktopStrings.t("Тип: расходы", "Type: expenses")
                        TxReportType.TRANSFER -> DesktopStrings.t("Тип: переводы", "Type: transfers")
                    },
                    textAlign = TextAlign.Center,
                )
            }
            OutlinedButton(onClick = { showSortPicker = true }) {
                Text(
                    if (sort == TxReportSort.DESC) {
                        DesktopStrings.t("Сортировка: ↓", "Sort: ↓")
                    } else {
                        DesktopStrings.t("Сортировка: ↑", "Sort: ↑")
                    },
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.weight(1f))
            // The counter shows the total before the cap; the muted number switches to accentGreen
            // text once rows are cut.
            Text(
                if (truncated) {
                    DesktopStrings.t("Показано $MAX_TX_ROWS из ${sorted.size}", "Showing $MAX_TX_ROWS of ${sorted.size}")
                } else {
                    "${sorted.size}"
                },
                color = if (truncated) accentGreen else textMuted,
                fontSize = 12.sp,
            )
        }

        // This branch is empty when the period or the type filter leaves no rows.
        if (display.isEmpty()) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text(DesktopStrings.t("Нет транзакций за выбранный период", "No transactions in the selected period"), color = textMuted)
            }
        } else {
            // Surface colour gives the fixed header and the sticky group headers an opaque
            // background, so rows scrolling beneath them do not show through.
            val headerBg = MaterialTheme.colorScheme.surface
            val listState = rememberLazyListState()
            Column(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.Top) {
                // The header sits outside the LazyColumn, so it stays in place vertically but
                // still scrolls sideways with hScroll.
                Column(Modifier.fillMaxWidth().background(headerBg).horizontalScroll(hScroll), verticalArrangement = Arrangement.Top) {
                    HeaderRow()
                    HorizontalDivider(color = glassBorder)
                }
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                    // The end and bottom padding leaves room for the scrollbars that are overlaid
                    // in the same Box.
                    LazyColumn(
                        Modifier
                            .fillMaxSize()
                            .padding(end = 12.dp, bottom = 12.dp)
                            .horizontalScroll(hScroll),
                        state = listState,
                    ) {
                        for ((label, txs) in groups) {
                            // LazyColumn needs every key to be unique across the whole list, so
                            // group labels must not repeat and transaction ids must be unique. The
                            // "h-" prefix keeps header keys apart from row keys.
                            stickyHeader(key = "h-$label") {
                                Text(
                                    label,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(headerBg)
                                        .padding(horizontal = 6.dp, vertical = 4.dp),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            items(txs, key = { it.id }) { tx ->
                                TxTableRow(tx, snapshot) {
                                    // If onGoToAccount is null, the account lookup is skipped. If
                                    // no snapshot account has the row's accountId,
                                    // return@TxTableRow leaves the click with no effect.
                                    onGoToAccount?.invoke(snapshot.accounts.firstOrNull { it.id == tx.accountId } ?: return@TxTableRow, tx.id)
                                }
                            }
                        }
                        // The footer appears only when rows were cut, as the last item after every
                        // group.
                        if (truncated) {
                            item {
                                Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                                    Text(
                                        DesktopStrings.t(
                                            "Показано первые $MAX_TX_ROWS транзакций. Увеличьте диапазон дат или отфильтруйте выбросы для более точной картины.",
                                            "Showing the first $MAX_TX_ROWS transactions. Widen the date range or filter outliers for a better picture.",
                                        ),
                                        color = accentGreen,
                                        fontSize = 12.sp,
                                    )
                                }
                            }
                        }
                    }
                    VerticalScrollbar(
                        adapter = rememberScrollbarAdapter(listState),
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight()
                            .padding(top = 4.dp, bottom = 12.dp),
                    )
                    HorizontalScrollbar(
                        adapter = rememberScrollbarAdapter(hScroll),
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .padding(start = 4.dp, end = 12.dp),
                    )
                }
            }
        }
    }

    // Closing the dialog and choosing an item both reset showTypePicker, so the dialog leaves the
    // composition either way.
    if (showTypePicker) {
        GlassListPickerDialog(
            title = DesktopStrings.t("Тип операций", "Transaction type"),
            items = listOf(
                DesktopStrings.t("Все типы", "All types"),
                DesktopStrings.t("Доходы", "Income"),
                DesktopStrings.t("Расходы", "Expenses"),
                DesktopStrings.t("Переводы", "Transfers"),
            ),
            onDismiss = { showTypePicker = false },
            onSelect = {
                typeFilter = TxReportType.entries[it]
                showTypePicker = false
            },
            selectedIndex = typeFilter.ordinal,
        )
    }
    if (showSortPicker) {
        GlassListPickerDialog(
            title = DesktopStrings.t("Сортировка", "Sort"),
            items = listOf(
                DesktopStrings.t("По убыванию даты", "Newest first"),
                DesktopStrings.t("По возрастанию даты", "Oldest first"),
            ),
            onDismiss = { showSortPicker = false },
            onSelect = {
                sort = if (it == 0) TxReportSort.DESC else TxReportSort.ASC
                showSortPicker = false
            },
            selectedIndex = if (sort == TxReportSort.DESC) 0 else 1,
        )
    }
}

/**
 * The widths must stay equal to the TxTableRow cell widths, in the same order: 88, 120, 130, 140,
 * 110, 100, 160.
 */
@Composable
private fun HeaderRow() {
    Row(
        Modifier.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        HeadCell(DesktopStrings.date(), 88.dp)
        HeadCell(DesktopStrings.account(), 120.dp)
        HeadCell(DesktopStrings.payee(), 130.dp)
        HeadCell(DesktopStrings.category(), 140.dp)
        HeadCell(DesktopStrings.project(), 110.dp)
        HeadCell(DesktopStrings.amount(), 100.dp, end = true)
        HeadCell(DesktopStrings.note(), 160.dp)
    }
}

/**
 * With end set, the text is aligned to the end, so the amount header lines up with the end-aligned
 * amount cells.
 */
@Composable
private fun HeadCell(text: String, width: androidx.compose.ui.unit.Dp, end: Boolean = false) {
    Text(
        text,
        modifier = Modifier.width(width).padding(horizontal = 6.dp),
        color = textMuted,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        textAlign = if (end) TextAlign.End else TextAlign.Start,
        maxLines = 1,
    )
}

/**
 * Picks the colour and sign for the amount from the transaction type and transfer note, resolves a
 * currency symbol, then lays out the fixed-width cells as one clickable row.
 */
@Composable
private fun TxTableRow(
    tx: DesktopTransaction,
    snapshot: LedgerSnapshot,
    onClick: () -> Unit,
) {
    // A blank transferNote counts as not a transfer here, while the type filter above treats any
    // non-null note as a transfer.
    val isTransfer = !tx.transferNote.isNullOrBlank()
    // The sign comes from the type alone, not from the stored sign of the amount. INCOME is
    // positive and every other type is negative; for example, an EXPENSE of 12.5 or -12.5 both
    // become -12.5.
    val signed = if (tx.type.equals("INCOME", true)) abs(tx.amount) else -abs(tx.amount)
    // The checks run through DesktopExpenseTableBuilder.cents rather than the raw double.
    // Transfers take transferColor first, and a row whose cents are zero falls through to
    // onSurface.
    val amountColor: Color = when {
        isTransfer -> transferColor()
        DesktopExpenseTableBuilder.cents(signed) > 0 -> incomeColor()
        DesktopExpenseTableBuilder.cents(signed) < 0 -> expenseColor()
        else -> MaterialTheme.colorScheme.onSurface
    }
    // Only non-transfer rows with negative cents get the minus sign. It is a typographic minus,
    // not a hyphen, and it is put in front of the formatted amount.
    val sign = when {
        isTransfer -> ""
        DesktopExpenseTableBuilder.cents(signed) < 0 -> "−"
        else -> ""
    }
    // Currency codes are compared without regard to case. The code itself is shown when no
    // currency matches or its symbol is blank.
    val currency = snapshot.currencies.firstOrNull { it.currencyCode.equals(tx.currencyCode, true) }
    val symbol = currency?.symbol?.takeIf { it.isNotBlank() } ?: tx.currencyCode

    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Blank text fields are shown as "—" so empty cells still read as deliberately empty.
        Cell(DesktopDateFormats.formatMillis(tx.dateMs), 88.dp)
        Cell(tx.accountName.ifBlank { "—" }, 120.dp)
        Cell(tx.payeeName.ifBlank { "—" }, 130.dp)
        Cell(tx.categoryName.ifBlank { "—" }, 140.dp)
        Cell(tx.projectName.ifBlank { "—" }, 110.dp)
        Text(
            "$sign${TxCardFormat.formatAmount(tx.amount)} $symbol",
            modifier = Modifier.width(100.dp).padding(horizontal = 6.dp),
            color = amountColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            maxLines = 1,
        )
        Cell(tx.note.ifBlank { "—" }, 160.dp, muted = true)
    }
}

/**
 * Fixed width, one line, with an ellipsis for overflow, so long names never push the later columns
 * out of line with the header.
 */
@Composable
private fun Cell(text: String, width: androidx.compose.ui.unit.Dp, muted: Boolean = false) {
    Text(
        text,
        modifier = Modifier.width(width).padding(horizontal = 6.dp),
        color = if (muted) textMuted else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
        fontSize = 12.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Group transactions into time-sub-period buckets (or by day when the range yields no columns). */
private fun groupBySubPeriod(
    txs: List<DesktopTransaction>,
    range: DateRange,
    grouping: String,
    ascending: Boolean,
): List<Pair<String, List<DesktopTransaction>>> {
    // Returning early avoids building columns for an empty table.
    if (txs.isEmpty()) return emptyList()
    val cols = DesktopReportColumns.columns(range, grouping)
    // With no columns, rows are grouped under their formatted day string. The groups are ordered
    // by comparing those strings, not timestamps, and rows within a day keep their input order.
    if (cols.isEmpty()) {
        val byDay = txs.groupBy { DesktopDateFormats.formatMillis(it.dateMs) }
        return if (ascending) {
            byDay.keys.sorted().map { it to byDay[it].orEmpty() }
        } else {
            byDay.keys.sortedDescending().map { it to byDay[it].orEmpty() }
        }
    }
    // LinkedHashMap keeps the column order, and every label gets a bucket before any row is
    // placed. Column labels serve as map keys.
    val buckets = LinkedHashMap<String, MutableList<DesktopTransaction>>()
    for (c in cols) buckets[c.label] = ArrayList()
    val orphan = ArrayList<DesktopTransaction>()
    for (tx in txs) {
        // A negative index means the date falls in none of the columns, so the row goes to the
        // orphan list.
        val idx = DesktopReportColumns.periodIndex(tx.dateMs, cols)
        if (idx >= 0) {
            buckets[cols[idx].label]?.add(tx)
        } else {
            orphan.add(tx)
        }
    }
    // Empty buckets are dropped, so periods without rows get no header. For example, with columns
    // Jan, Feb and Mar and rows only in Jan and Mar, newest-first gives Mar then Jan, plus "—" if
    // any row fell outside.
    val ordered = cols.map { it.label to buckets[it.label].orEmpty() }
        .filter { it.second.isNotEmpty() }
    // asReversed flips only the group order. Rows inside each bucket were added in input order,
    // which already follows the chosen sort.
    val result = if (ascending) ordered else ordered.asReversed()
    // Rows whose date falls in none of the columns are listed last under their own header.
    return if (orphan.isEmpty()) result else result + ("—" to orphan)
}
