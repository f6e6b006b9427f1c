/*
 * Shows how a ledger snapshot's budget is used over one week, month or year, as a table or as a
 * bar chart. The rows come from DesktopBudgetUsage.compute for the chosen period type and anchor
 * date. BudgetUsageReportPane holds all view state: period type, date, table or chart toggle, the
 * open period picker and the open drill-down. It recomputes rows only when the snapshot, period
 * type or date changes. The arrow keys and the arrow buttons both move the date one period through
 * DesktopBudgetProgress.shiftDate. Clicking a fact opens a dialog listing that row's fact
 * transactions.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopBudgetPeriod
import com.alsafen.desktop.ledger.DesktopBudgetProgress
import com.alsafen.desktop.ledger.DesktopBudgetUsage
import com.alsafen.desktop.ledger.DesktopBudgetUsageRow
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.expenseColor
import com.alsafen.desktop.theme.glassBorder
import com.alsafen.desktop.theme.textMuted
import java.time.LocalDate

/**
 * Fixed colours shared by the table and the chart; Red marks any row whose percent has reached 1,
 * meaning the plan is fully used.
 */
private val Green = Color(0xFF4CAF50)
private val Yellow = Color(0xFFFFA500)
private val Red = Color(0xFFF44336)

/**
 * At or above 1 this returns Red outright; below that it blends linearly from Green at 0 towards
 * Yellow, with negative values clamped to Green. For example 0.5 gives the halfway mix of Green
 * and Yellow, while 1.2 jumps to Red instead of staying Yellow.
 */
private fun budgetPercentColor(percent: Float): Color =
    if (percent >= 1f) Red else lerp(Green, Yellow, percent.coerceIn(0f, 1f))

@Composable
fun BudgetUsageReportPane(snapshot: LedgerSnapshot) {
    // The period type starts at MONTH and the anchor date at today; both feed the remember key
    // below.
    val periodType = remember { mutableStateOf(DesktopBudgetPeriod.MONTH) }
    val selectedDate = remember { mutableStateOf(LocalDate.now()) }
    val showPeriodPicker = remember { mutableStateOf(false) }
    // false shows the table, true shows the chart.
    val chartView = remember { mutableStateOf(false) }
    // null means no drill-down dialog; otherwise the pair holds the dialog title and the
    // transactions to list.
    val factDrill = remember { mutableStateOf<Pair<String, List<DesktopTransaction>>?>(null) }

    // Keyed on all three values, so compute runs again whenever any of them changes, including
    // when a new snapshot instance arrives.
    val state = remember(snapshot, periodType.value, selectedDate.value) {
        DesktopBudgetUsage.compute(snapshot, periodType.value, selectedDate.value)
    }

    val focusRequester = remember { FocusRequester() }
    // Focus is requested once, when the pane enters composition, so the Column's key handler gets
    // arrow keys without a prior click.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only KeyDown is handled, so one press shifts the date once and key-up is
                // ignored. Returning true consumes the arrow key; every other key returns false
                // and passes through.
                when (e.key) {
                    Key.DirectionLeft -> {
                        // -1 steps back by one unit of the current period type; the right arrow
                        // below steps forward by the same amount.
                        selectedDate.value = DesktopBudgetProgress.shiftDate(selectedDate.value, periodType.value, -1)
                        true
                    }
                    Key.DirectionRight -> {
                        selectedDate.value = DesktopBudgetProgress.shiftDate(selectedDate.value, periodType.value, 1)
                        true
                    }
                    else -> false
                }
            },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                DesktopStrings.t("Использование бюджета", "Budget usage"),
                style = MaterialTheme.typography.titleLarge,
            )
            // The active view is drawn as a filled Button and the other as an OutlinedButton. Each
            // onClick sets a fixed value, so clicking the already active view changes nothing.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                if (!chartView.value) Button(onClick = { chartView.value = false }) {
                    Text(DesktopStrings.t("Таблица", "Table"))
                } else OutlinedButton(onClick = { chartView.value = false }) {
                    Text(DesktopStrings.t("Таблица", "Table"))
                }
                if (chartView.value) Button(onClick = { chartView.value = true }) {
                    Text(DesktopStrings.t("График", "Chart"))
                } else OutlinedButton(onClick = { chartView.value = true }) {
                    Text(DesktopStrings.t("График", "Chart"))
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Same shift as the left and right arrow keys, so buttons and keyboard stay in step.
            OutlinedButton(onClick = { selectedDate.value = DesktopBudgetProgress.shiftDate(selectedDate.value, periodType.value, -1) }) { Text("◀") }
            // The centred period label doubles as the button that opens the period type picker.
            TextButton(onClick = { showPeriodPicker.value = true }) {
                Text(state.periodLabel, color = accentGreen, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            }
            OutlinedButton(onClick = { selectedDate.value = DesktopBudgetProgress.shiftDate(selectedDate.value, periodType.value, 1) }) { Text("▶") }
        }

        // An empty row list shows the placeholder in either view; weight(1f) lets the Box fill the
        // remaining height so the text sits centred.
        if (state.rows.isEmpty()) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = androidx.compose.ui.Alignment.Center) {
                Text(DesktopStrings.noData(), color = textMuted)
            }
        } else if (chartView.value) {
            // Both views share one drill handler: the title is the fact label, " · " and the row's
            // date label. Transactions are fetched from the snapshot at click time, not taken from
            // the computed state.
            BudgetUsageChart(
                rows = state.rows,
                onFactClick = { row ->
                    factDrill.value = DesktopStrings.fact() + " · " + row.dateLabel to
                        DesktopBudgetUsage.factTransactions(snapshot, row)
                },
            )
        } else {
            BudgetUsageTable(
                rows = state.rows,
                snapshot = snapshot,
                onFactClick = { row ->
                    factDrill.value = DesktopStrings.fact() + " · " + row.dateLabel to
                        DesktopBudgetUsage.factTransactions(snapshot, row)
                },
            )
        }
    }

    if (showPeriodPicker.value) {
        val titles = DesktopStrings.periodTypeItems()
        // Picks the period type; the list order is assumed to line up with the index mapping in
        // onSelect and selectedIndex.
        GlassListPickerDialog(
            title = DesktopStrings.periodTypeTitle(),
            items = titles,
            onDismiss = { showPeriodPicker.value = false },
            onSelect = { idx ->
                periodType.value = when (idx) {
                    // Indices 0, 1 and 2 map to WEEK, MONTH and YEAR; any other index falls back
                    // to MONTH.
                    0 -> DesktopBudgetPeriod.WEEK
                    1 -> DesktopBudgetPeriod.MONTH
                    2 -> DesktopBudgetPeriod.YEAR
                    else -> DesktopBudgetPeriod.MONTH
                }
                selectedDate.value = LocalDate.now()
                showPeriodPicker.value = false
            },
            selectedIndex = when (periodType.value) {
                DesktopBudgetPeriod.WEEK -> 0
                DesktopBudgetPeriod.MONTH -> 1
                DesktopBudgetPeriod.YEAR -> 2
            },
        )
    }

    // Destructures the pair into title and transactions; the dialog closes by setting the state
    // back to null.
    factDrill.value?.let { (title, txs) ->
        Dialog(onDismissRequest = { factDrill.value = null }) {
            // Width is bounded between 480 and 720 dp whatever the length of the transaction list.
            GlassCard(modifier = Modifier.widthIn(min = 480.dp, max = 720.dp)) {
                BudgetFactTransactionsDialog(title, txs) { factDrill.value = null }
            }
        }
    }
}

/**
 * The header and the body are separate columns that share one horizontal ScrollState, so the
 * header scrolls sideways with the rows. Only the body scrolls vertically, so the header stays in
 * place. Column widths (120, 100, 100, 100 and 64 dp) must match between the HeaderCell calls and
 * the body Texts, or the columns drift apart.
 */
@Composable
private fun BudgetUsageTable(
    rows: List<DesktopBudgetUsageRow>,
    snapshot: LedgerSnapshot,
    onFactClick: (DesktopBudgetUsageRow) -> Unit,
) {
    val horizontal = rememberScrollState()
    val vertical = rememberScrollState()
    // An opaque surface background keeps the header readable above the body.
    val headerBackground = MaterialTheme.colorScheme.surface

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(headerBackground)
                .horizontalScroll(horizontal),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                HeaderCell(DesktopStrings.date(), 120.dp)
                HeaderCell(DesktopStrings.plan(), 100.dp, true)
                HeaderCell(DesktopStrings.fact(), 100.dp, true)
                HeaderCell(DesktopStrings.remaining(), 100.dp, true)
                HeaderCell("%", 64.dp, true)
            }
            HorizontalDivider(color = glassBorder)
        }
        // weight(1f) gives the body all the height left below the header. The end and bottom
        // padding leaves room for the scrollbars laid over the CenterEnd and BottomStart edges.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = androidx.compose.ui.Alignment.TopStart) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(end = 12.dp, bottom = 12.dp)
                    .horizontalScroll(horizontal)
                    .verticalScroll(vertical),
            ) {
                rows.forEach { row ->
                    val over = row.percent >= 1f
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(row.dateLabel, modifier = Modifier.width(120.dp), fontSize = 13.sp)
                        Text(
                            DesktopBudgetProgress.formatMoney(row.planAmount, snapshot),
                            modifier = Modifier.width(100.dp),
                            textAlign = TextAlign.End,
                            fontSize = 13.sp,
                        )
                        // In the table only the fact cell is clickable, and it opens that row's
                        // drill-down.
                        Text(
                            DesktopBudgetProgress.formatMoney(row.factAmount, snapshot),
                            modifier = Modifier.width(100.dp).clickable { onFactClick(row) },
                            color = if (over) Red else MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.End,
                            fontSize = 13.sp,
                        )
                        // A remaining value of exactly zero still counts as green; only negative
                        // values turn red.
                        Text(
                            DesktopBudgetProgress.formatMoney(row.remaining, snapshot),
                            modifier = Modifier.width(100.dp),
                            color = if (row.remaining >= 0) Green else Red,
                            textAlign = TextAlign.End,
                            fontSize = 13.sp,
                        )
                        // The percent is multiplied by 100 and truncated towards zero, so 0.999
                        // shows as 99% and 1.005 as 100%.
                        Text(
                            "${(row.percent * 100).toInt()}%",
                            modifier = Modifier.width(64.dp),
                            color = budgetPercentColor(row.percent),
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.End,
                            fontSize = 13.sp,
                        )
                    }
                    // A half-alpha divider separates the rows more faintly than the header
                    // divider.
                    HorizontalDivider(color = glassBorder.copy(alpha = 0.5f))
                }
            }
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(vertical),
                modifier = Modifier
                    .align(androidx.compose.ui.Alignment.CenterEnd)
                    .fillMaxHeight()
                    .padding(top = 4.dp, bottom = 12.dp),
            )
            HorizontalScrollbar(
                adapter = rememberScrollbarAdapter(horizontal),
                modifier = Modifier
                    .align(androidx.compose.ui.Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(start = 4.dp, end = 12.dp),
            )
        }
    }
}

/**
 * Setting end to true right-aligns a header so it lines up with the right-aligned money and
 * percent values under it.
 */
@Composable
private fun HeaderCell(text: String, width: Dp, end: Boolean = false) {
    Text(
        text,
        modifier = Modifier.width(width),
        color = textMuted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = if (end) TextAlign.End else TextAlign.Start,
    )
}

/**
 * Draws one clickable line per row with a plan bar above a fact bar. Both bars are scaled against
 * the single largest plan or fact amount across all rows, so bar lengths can be compared between
 * rows.
 */
@Composable
private fun BudgetUsageChart(
    rows: List<DesktopBudgetUsageRow>,
    onFactClick: (DesktopBudgetUsageRow) -> Unit,
) {
    // When the list is empty or the largest amount is not positive, 1.0 is used so the divisions
    // below never divide by zero. For example, plans of 200 and 500 with a fact of 800 give maxVal
    // 800, and the 500 plan bar fills 62.5% of the width.
    val maxVal = rows.maxOfOrNull { maxOf(it.planAmount, it.factAmount) }?.takeIf { it > 0 } ?: 1.0
    val factColor = expenseColor()
    ScrollableColumnWithBar(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Text(DesktopStrings.plan(), color = accentGreen, fontSize = 12.sp)
            Text(DesktopStrings.fact(), color = factColor, fontSize = 12.sp)
        }
        Text(
            DesktopStrings.t("Клик по строке — операции факта", "Click a row — actual transactions"),
            color = textMuted,
            fontSize = 11.sp,
        )
        // Here the whole row is clickable, unlike the table, where only the fact cell is.
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth().height(36.dp).clickable { onFactClick(row) },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(row.dateLabel, modifier = Modifier.width(100.dp), fontSize = 11.sp, color = textMuted)
                Canvas(modifier = Modifier.weight(1f).height(28.dp)) {
                    // Dividing by 2.4 leaves a gap between the two bars. At the 28 dp height each
                    // bar is about 11.7 dp, leaving roughly 4.7 dp between the plan bar at the top
                    // and the fact bar at the bottom.
                    val barH = size.height / 2.4f
                    // The ratio is clamped to 0..1, so negative amounts draw zero width and no bar
                    // can run past the canvas.
                    val planW = (row.planAmount / maxVal).toFloat().coerceIn(0f, 1f) * size.width
                    val factW = (row.factAmount / maxVal).toFloat().coerceIn(0f, 1f) * size.width
                    drawRoundRect(
                        color = accentGreen.copy(alpha = 0.75f),
                        topLeft = Offset(0f, 0f),
                        size = Size(planW, barH),
                        cornerRadius = CornerRadius(3f, 3f),
                    )
                    // The fact bar turns Red once percent reaches 1; otherwise it uses the expense
                    // colour at 0.85 alpha.
                    drawRoundRect(
                        color = if (row.percent >= 1f) Red else factColor.copy(alpha = 0.85f),
                        topLeft = Offset(0f, size.height - barH),
                        size = Size(factW, barH),
                        cornerRadius = CornerRadius(3f, 3f),
                    )
                }
            }
        }
    }
}
