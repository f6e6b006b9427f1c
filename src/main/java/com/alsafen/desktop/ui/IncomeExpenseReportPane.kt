/*
 * Renders a ledger income/expense report as a bar chart or as a scrollable table. Rows come from
 * DesktopIncomeExpense.compute, cached on all four inputs, and the pane then takes one of three
 * paths: a placeholder when there are no rows, net-per-period bars in chart view, or a table. In
 * the table, the pinned header and the scrolling body share one horizontal scroll state, so the
 * columns stay aligned. Head draws the header cells. Money draws the amounts with a shared
 * formatter and its own leading minus sign.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsafen.desktop.ledger.DateRange
import com.alsafen.desktop.ledger.DesktopIncomeExpense
import com.alsafen.desktop.ledger.DesktopIncomeExpenseRow
import com.alsafen.desktop.ledger.DesktopReportSettings
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.expenseColor
import com.alsafen.desktop.theme.glassBorder
import com.alsafen.desktop.theme.incomeColor
import com.alsafen.desktop.theme.textMuted

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Desktop «Доходы/Расходы» report: a date × [income | expense | net] (+Δ when comparing) table
 * with period totals, a row click (blocked for avg rows), and horizontal scrolling
 * for the numeric columns.
 */
@Composable
fun IncomeExpenseReportPane(
    snapshot: LedgerSnapshot,
    range: DateRange,
    reconcile: Set<String>?,
    settings: DesktopReportSettings,
    onRowClick: (DesktopIncomeExpenseRow) -> Unit,
) {
    // The math resides in DesktopIncomeExpense; the pane only renders the
    // resulting rows (which already carry totals + averages).
    val rows = remember(snapshot, range, reconcile, settings) {
        // The remember keys mean this runs again only when snapshot, range, reconcile or settings
        // changes. Otherwise the cached rows are reused across recompositions.
        DesktopIncomeExpense.compute(snapshot, range, reconcile, settings)
    }
    // This returns before the formatter or the scroll states are created, so an empty result never
    // reaches either view.
    if (rows.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(DesktopStrings.noData(), color = textMuted)
        }
        return
    }
    // The formatter is built once for this pane and shared by the chart labels and every Money
    // cell. For example, 1234567.5 becomes "1 234 567,50": space grouping, comma decimals and
    // always two fraction digits.
    val fmt = remember {
        DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale("ru")).apply {
            groupingSeparator = ' '
            decimalSeparator = ','
        })
    }

    // Chart view: a bar chart of net per period (total and average rows excluded),
    // bars colored green/red by sign; a click passes the underlying row to onRowClick.
    if (DesktopReportCharts.isChartView(settings.viewType)) {
        // Only period rows become bars. A net of exactly 0 gets the income colour, because the
        // test is >= 0.
        val periodRows = rows.filter { !it.isTotal && !it.isAverage }
        val bars = periodRows.map { row ->
            DesktopBarItem(
                label = row.label,
                value = row.net,
                color = if (row.net >= 0) incomeColor() else expenseColor(),
                payload = row,
            )
        }
        // Remembering the lambda keeps its identity stable, so the chart is not handed a new
        // function on every recomposition.
        val formatLabel = remember(fmt) { { v: Double -> fmt.format(v) } }
        // The payload is cast back to a row. For any other payload type, as? yields null, so that
        // click calls nothing. The trailing Unit fixes the lambda's return type.
        val onBarClick = remember(onRowClick) {
            { bar: DesktopBarItem -> (bar.payload as? DesktopIncomeExpenseRow)?.let(onRowClick); Unit }
        }
        DesktopBarChart(
            data = bars,
            showValues = true,
            formatValue = formatLabel,
            onBarClick = onBarClick,
        )
        return
    }

    // The Δ column appears only when comparing with the previous period. Both the header and every
    // body row check this flag, so their column counts match.
    val showDelta = settings.compareWithPrevious
    val horizontal = rememberScrollState()
    val vertical = rememberScrollState()

    Column(Modifier.fillMaxSize()) {
        // Header row (scrolls horizontally with the body so columns stay aligned).
        val headerColor = MaterialTheme.colorScheme.surface
        // The header sits outside the vertical scroll, so it stays pinned while rows scroll. It
        // does use the same horizontal state, so it slides sideways with the body.
        Column(
            Modifier
                .fillMaxWidth()
                .background(headerColor)
                .horizontalScroll(horizontal),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 6.dp)) {
                // These widths (112, 110, 110, 110, 90) must equal the body cell widths below.
                // Changing one side alone misaligns the columns.
                Head(DesktopStrings.date(), 112.dp)
                Head(DesktopStrings.income(), 110.dp, end = true)
                Head(DesktopStrings.expense(), 110.dp, end = true)
                Head(DesktopStrings.t("Нетто", "Net"), 110.dp, end = true)
                if (showDelta) Head("Δ", 90.dp, end = true)
            }
            HorizontalDivider(color = glassBorder)
        }

        // weight(1f) gives the body all the height left below the header.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The end and bottom padding keep the last column and row clear of the scrollbars,
            // which are overlaid in the same Box.
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(end = 12.dp, bottom = 12.dp)
                    .horizontalScroll(horizontal)
                    .verticalScroll(vertical),
            ) {
                rows.forEach { row ->
                    val visitable = !row.isAverage // total visits too; only avg is non-visitable
                    // Total and average rows are bold. Average rows are also muted and cannot be
                    // clicked.
                    val emphasize = row.isTotal || row.isAverage
                    val muted = row.isAverage
                    // The click lambda is remembered per row, keyed on the callback and the row.
                    val click = remember(onRowClick, row) { { onRowClick(row) } }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = visitable, onClick = click)
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            row.label, Modifier.width(112.dp),
                            color = if (muted) textMuted else MaterialTheme.colorScheme.onSurface,
                            fontSize = 13.sp, fontWeight = if (emphasize) FontWeight.Bold else FontWeight.Normal,
                        )
                        Money(row.income, fmt, incomeColor(), emphasize, muted, 110.dp)
                        Money(row.expense, fmt, expenseColor(), emphasize, muted, 110.dp, negativeStyle = true)
                        // Net is always bold, whatever the row type, and its colour follows its
                        // sign.
                        Money(row.net, fmt, if (row.net >= 0) incomeColor() else expenseColor(), true, muted, 110.dp)
                        if (showDelta) {
                            val d = row.delta
                            // A null delta shows a muted dash in place of a number, in the same
                            // 90.dp right-aligned cell.
                            if (d == null) {
                                Text("—", Modifier.width(90.dp), color = textMuted, textAlign = TextAlign.End)
                            } else {
                                Money(d, fmt, if (d >= 0) incomeColor() else expenseColor(), emphasize, muted, 90.dp)
                            }
                        }
                    }
                    HorizontalDivider(color = glassBorder.copy(alpha = 0.45f))
                }
            }
            // Both scrollbars are anchored to Box edges and driven by the same states as the
            // header and body.
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(vertical),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(top = 4.dp, bottom = 12.dp),
            )
            HorizontalScrollbar(
                adapter = rememberScrollbarAdapter(horizontal),
                modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(start = 4.dp, end = 12.dp),
            )
        }
    }
}

/**
 * Header cell: muted semibold text at a fixed width, right-aligned when end is set so it lines up
 * with the numeric columns.
 */
@Composable
private fun Head(text: String, width: androidx.compose.ui.unit.Dp, end: Boolean = false) {
    Text(
        text, Modifier.width(width), color = textMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        textAlign = if (end) TextAlign.End else TextAlign.Start,
    )
}

@Composable
private fun Money(
    amount: Double,
    fmt: DecimalFormat,
    color: Color,
    emphasize: Boolean,
    muted: Boolean,
    width: androidx.compose.ui.unit.Dp,
    negativeStyle: Boolean = false,
) {
    // negativeStyle forces the minus whatever the amount's sign, so the expense column always
    // reads negative. With negativeStyle, both 5 and −5 render as "−5,00". Without it, −5 gives
    // "−5,00" and 5 gives "5,00".
    val sign = when {
        negativeStyle -> "−"
        amount < 0 -> "−"
        else -> ""
    }
    // The absolute value is formatted so that the sign is only the one chosen above and never
    // DecimalFormat's own prefix, which would give a double sign.
    val abs = fmt.format(kotlin.math.abs(amount))
    // Muted cells keep their colour's hue at 70% alpha instead of switching to the muted text
    // colour.
    Text(
        sign + abs,
        Modifier.width(width),
        color = if (muted) color.copy(alpha = 0.7f) else color,
        fontSize = 13.sp,
        fontWeight = if (emphasize) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.End,
    )
}
