/*
 * Shows a ledger expense report either as a pie chart or as a table whose name column stays in
 * place while the amounts scroll. The main composable builds the table once per input change and
 * then draws an empty message, a chart, or the grid. In the grid, the name column and the amounts
 * area share vScroll so their rows stay aligned. The header row and the amounts share hScroll so
 * each period label stays over its cells. Clicks on a name, a period cell, a total or a pie slice
 * all reach onCellClick with the row and, for period cells only, the column.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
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

import com.alsafen.desktop.ledger.DateRange
import com.alsafen.desktop.ledger.DesktopExpenseTableBuilder
import com.alsafen.desktop.ledger.DesktopReportSettings
import com.alsafen.desktop.ledger.DesktopReports
import com.alsafen.desktop.ledger.DesktopTableRow
import com.alsafen.desktop.ledger.DesktopTableRowKind
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.ReportPeriodColumn
import com.alsafen.desktop.theme.expenseColor
import com.alsafen.desktop.theme.glassBorder
import com.alsafen.desktop.theme.incomeColor
import com.alsafen.desktop.theme.textMuted

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * NameCol is also the start padding of the horizontal scrollbar, so that bar spans only the period
 * area. Changing the width means keeping both uses in step.
 */
private val NameCol = 170.dp
private val PeriodCol = 120.dp
/**
 * Colours for NET rows; the main composable picks one depending on whether the background is dark.
 */
private val GoldDark = Color(0xFFFFD700)
private val GoldLight = Color(0xFFB8860B)
/**
 * HeaderH is also the top padding of the vertical scrollbar, which keeps the bar beside the data
 * rows and not the header.
 */
private val HeaderH = 36.dp
private val RowH = 38.dp

@Composable
fun ExpenseReportTablePane(
    snapshot: LedgerSnapshot,
    range: DateRange,
    groupBy: DesktopReports.GroupBy,
    reconcile: Set<String>?,
    settings: DesktopReportSettings,
    itemHeader: String = "",
    onCellClick: (DesktopTableRow, ReportPeriodColumn?) -> Unit,
) {
    // The table is rebuilt only when one of these five inputs changes, so recomposition from
    // scrolling or clicks reuses it.
    val table = remember(snapshot, range, groupBy, reconcile, settings) {
        DesktopExpenseTableBuilder.build(
            snapshot = snapshot,
            range = range,
            groupBy = groupBy,
            reconcileStatuses = reconcile,
            settings = settings,
        )
    }
    // With no rows, both the chart and the grid are skipped and only the message is drawn.
    if (table.rows.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(DesktopStrings.noData(), color = textMuted)
        }
        return
    }
    if (DesktopReportCharts.isChartView(settings.viewType)) {
        // The label mode starts from the saved preference and lives in local state. Toggling it
        // also writes the preference, so the chart reopens in the same mode.
        var labelMode by remember {
            mutableStateOf(
                if (DesktopUiPrefs.pieLabelModeAround()) PieLabelMode.AROUND else PieLabelMode.LEGEND,
            )
        }
        val slices = remember(table.rows) { DesktopReportCharts.pieSlicesFromTable(table.rows) }
        // Slices whose source is null ignore clicks. The others report their row with a null
        // column, the same as a click on a row name.
        DesktopPieChart(
            slices = slices,
            labelMode = labelMode,
            onToggleLabelMode = {
                labelMode = it
                DesktopUiPrefs.setPieLabelModeAround(it == PieLabelMode.AROUND)
            },
            onSliceClick = { slice -> slice.source?.let { onCellClick(it, null) } },
            modifier = Modifier.fillMaxWidth(),
        )
        return
    }
    val hScroll = rememberScrollState()
    val vScroll = rememberScrollState()
    // The formatter is created once and uses a space for grouping and a comma for decimals, so
    // 1234567.5 prints as "1 234 567,50".
    val moneyFmt = remember {
        val symbols = DecimalFormatSymbols(Locale("ru")).apply {
            groupingSeparator = ' '
            decimalSeparator = ','
        }
        DecimalFormat("#,##0.00", symbols)
    }
    // The background counts as dark when its RGB components sum below 1.5. For example, (0.1, 0.1,
    // 0.12) sums to 0.32, so the theme is dark and GoldDark is used.
    val isDark = MaterialTheme.colorScheme.background.run {
        red + green + blue < 1.5f
    }
    val netColor = if (isDark) GoldDark else GoldLight
    val headerBg = MaterialTheme.colorScheme.surface
    // With showTotalsOnly set, the header and every row draw only the Total column.
    val showPeriods = !settings.showTotalsOnly

    Box(Modifier.fillMaxSize()) {
        // The 12dp end and bottom padding leaves room for the scrollbars, which are drawn over
        // this Box rather than inside the Row.
        Row(Modifier.fillMaxSize().padding(end = 12.dp, bottom = 12.dp)) {
            Column(Modifier.width(NameCol).fillMaxHeight()) {
                Box(
                    Modifier
                        .width(NameCol)
                        .height(HeaderH)
                        .background(headerBg)
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        itemHeader,
                        color = textMuted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
                HorizontalDivider(color = glassBorder)
                // This is the same vScroll as the amounts column below, so scrolling either side
                // moves both.
                Column(Modifier.weight(1f).verticalScroll(vScroll)) {
                    table.rows.forEach { row ->
                        NameCell(row, netColor) { onCellClick(row, null) }
                    }
                }
            }
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // The header scrolls horizontally with hScroll but not vertically, so it stays
                // visible while rows scroll.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(HeaderH)
                        .background(headerBg)
                        .horizontalScroll(hScroll),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Header labels use PeriodCol width and table.columns order, matching
                    // AmountsRow cell for cell; otherwise labels drift off their amounts.
                    if (showPeriods) {
                        table.columns.forEach { col ->
                            Text(
                                col.label,
                                Modifier.width(PeriodCol).padding(horizontal = 4.dp),
                                color = textMuted,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.End,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                            )
                        }
                    }
                    Text(
                        DesktopStrings.t("Итого", "Total"),
                        Modifier.width(PeriodCol).padding(horizontal = 4.dp),
                        color = textMuted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.End,
                    )
                }
                HorizontalDivider(color = glassBorder)
                // Scrolling on both axes here drives the name column through vScroll and the
                // header through hScroll.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(vScroll)
                        .horizontalScroll(hScroll),
                ) {
                    table.rows.forEach { row ->
                        AmountsRow(
                            row = row,
                            columns = table.columns,
                            showPeriodCols = showPeriods,
                            moneyFmt = moneyFmt,
                            onNameClick = { onCellClick(row, null) },
                            onCellClick = { col -> onCellClick(row, col) },
                        )
                    }
                }
            }
        }
        // Вертикальная полоса прокрутки по правому краю.
        VerticalScrollbar(
            rememberScrollbarAdapter(vScroll),
            Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .padding(top = HeaderH, bottom = 12.dp),
        )
        // Горизонтальная полоса прокрутки — по колонкам периодов, с отступом под колонку названий.
        HorizontalScrollbar(
            rememberScrollbarAdapter(hScroll),
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = NameCol, end = 12.dp),
        )
    }
}

/**
 * Draws one row label, coloured by row kind and indented by level. Header rows are not clickable.
 */
@Composable
private fun NameCell(row: DesktopTableRow, netColor: Color, onClick: () -> Unit) {
    val nameColor = when (row.kind) {
        DesktopTableRowKind.INCOME -> incomeColor()
        DesktopTableRowKind.EXPENSE -> expenseColor()
        DesktopTableRowKind.NET -> netColor
        else -> MaterialTheme.colorScheme.onSurface
    }
    // NET rows are bold even when they are not marked as totals.
    val bold = row.isTotal || row.isHeader || row.kind == DesktopTableRowKind.NET
    Box(
        Modifier
            .width(NameCol)
            .height(RowH)
            .clickable(enabled = !row.isHeader, onClick = onClick),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The indent is 8 + level × 16 dp; level 2 gives 40dp.
        Text(
            row.label,
            modifier = Modifier.padding(start = (8 + row.level * 16).dp, end = 4.dp),
            color = nameColor,
            fontSize = 13.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            lineHeight = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/**
 * Draws one row of amount cells: one per period when showPeriodCols is true, then the total.
 * Header rows pass null amounts, so their cells are blank and inert.
 */
@Composable
private fun AmountsRow(
    row: DesktopTableRow,
    columns: List<com.alsafen.desktop.ledger.ReportPeriodColumn>,
    showPeriodCols: Boolean,
    moneyFmt: DecimalFormat,
    onNameClick: () -> Unit,
    onCellClick: (com.alsafen.desktop.ledger.ReportPeriodColumn) -> Unit,
) {
    Row(Modifier.height(RowH), verticalAlignment = Alignment.CenterVertically) {
        if (showPeriodCols) {
            // Values are matched to columns by index. getOrNull turns a missing value into null,
            // shown as a muted dash with no click.
            columns.forEachIndexed { i, col ->
                AmountCell(
                    amount = if (row.isHeader) null else row.values.getOrNull(i),
                    blank = row.isHeader,
                    fmt = moneyFmt,
                    bold = row.isTotal || row.kind == DesktopTableRowKind.NET,
                    onClick = { if (!row.isHeader) onCellClick(col) },
                )
            }
        }
        // The total cell reuses the row click.
        AmountCell(
            amount = if (row.isHeader) null else row.total,
            blank = row.isHeader,
            fmt = moneyFmt,
            bold = true,
            onClick = { if (!row.isHeader) onNameClick() },
        )
    }
}

/**
 * Passes the amount through DesktopExpenseTableBuilder.cents, then formats the absolute value and
 * adds the minus sign by hand. A v of -1234.5 therefore prints as "-1 234,50".
 */
fun formatReportAmount(amount: Double, fmt: DecimalFormat): String {
    val v = DesktopExpenseTableBuilder.cents(amount)
    val neg = v < 0
    return (if (neg) "-" else "") + fmt.format(kotlin.math.abs(v))
}

@Composable
private fun AmountCell(
    amount: Double?,
    blank: Boolean,
    fmt: DecimalFormat,
    bold: Boolean,
    onClick: () -> Unit,
) {
    // v is null exactly when amount is null, which covers header rows and missing period values.
    val v = amount?.let { DesktopExpenseTableBuilder.cents(it) }
    // Blank is checked first, so a header cell prints nothing instead of the dash shown for
    // missing values.
    val text = when {
        blank -> ""
        v == null -> "—"
        else -> formatReportAmount(v, fmt)
    }
    // The colour comes from the sign: positive uses the income colour, negative the expense
    // colour, and zero the normal text colour.
    val color = when {
        v == null -> textMuted.copy(alpha = 0.5f)
        v > 0.0 -> incomeColor()
        v < 0.0 -> expenseColor()
        else -> MaterialTheme.colorScheme.onSurface
    }
    // The cell is clickable only when v is non-null. Together with the isHeader guards in
    // AmountsRow, this keeps header and missing-value cells from reporting clicks.
    Box(
        Modifier
            .width(PeriodCol)
            .fillMaxHeight()
            .clickable(enabled = v != null, onClick = onClick)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        Text(
            text,
            color = color,
            fontSize = 12.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.End,
            maxLines = 1,
        )
    }
}
