/*
 * Renders a budget plan-versus-actual report as either a bar chart or a table, for a chosen week,
 * month or year. PlanFactReportPane keeps the period type, anchor date, picker flag and view mode
 * as local state. It recomputes the report through DesktopPlanFact.compute whenever the snapshot,
 * period type or date changes. Clicking a bar or a fact cell passes the row's category name and
 * its transactions from DesktopPlanFact.factTransactions to onFactDrill. PlanFactRowUi works out
 * each row's surplus or deficit and its colours, and percentColor blends the completion colour
 * between the three module colours.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.ledger.DesktopBudgetPeriod
import com.alsafen.desktop.ledger.DesktopBudgetProgress
import com.alsafen.desktop.ledger.DesktopPlanFact
import com.alsafen.desktop.ledger.DesktopPlanFactRow
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.expenseColor
import com.alsafen.desktop.theme.glassBorder
import com.alsafen.desktop.theme.incomeColor
import com.alsafen.desktop.theme.textMuted
import java.time.LocalDate

/**
 * Shared palette: bar colours, the remaining cell, an overspent fact cell and the end points of
 * the percentColor gradient.
 */
private val Green = Color(0xFF4CAF50)
private val Yellow = Color(0xFFFFA500)
private val Red = Color(0xFFF44336)

@Composable
fun PlanFactReportPane(
    snapshot: LedgerSnapshot,
    onFactDrill: (String, List<DesktopTransaction>) -> Unit,
    onExportState: (DesktopBudgetPeriod, LocalDate) -> Unit = { _, _ -> },
) {
    // Starts on the current month; these values survive recomposition but return to MONTH and
    // today if the pane leaves composition.
    var periodType by remember { mutableStateOf(DesktopBudgetPeriod.MONTH) }
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    var showPeriodPicker by remember { mutableStateOf(false) }
    var chartView by remember { mutableStateOf(false) }

    // Keyed on all three inputs, so compute reruns only when the snapshot is unequal to the
    // previous one or the period type or date changes.
    val planFactState = remember(snapshot, periodType, selectedDate) {
        DesktopPlanFact.compute(snapshot, periodType, selectedDate)
    }

    // Report the currently shown period to the caller
    LaunchedEffect(periodType, selectedDate) {
        // The effect is keyed on period and date only, so the caller hears the period on first
        // composition and after each change, but not when only the snapshot changes.
        onExportState(periodType, selectedDate)
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Header controls
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(DesktopStrings.t("План-факт", "Plan vs actual"), style = MaterialTheme.typography.titleLarge)

            // Table / chart toggle
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The active view gets a filled Button and the other an outlined one; clicking the
                // active button writes the same value again and changes nothing.
                if (!chartView) {
                    Button(onClick = { chartView = false }) { Text(DesktopStrings.t("Таблица", "Table"), fontSize = 12.sp) }
                } else {
                    OutlinedButton(onClick = { chartView = false }) { Text(DesktopStrings.t("Таблица", "Table"), fontSize = 12.sp) }
                }
                if (chartView) {
                    Button(onClick = { chartView = true }) { Text(DesktopStrings.t("Диаграмма", "Chart"), fontSize = 12.sp) }
                } else {
                    OutlinedButton(onClick = { chartView = true }) { Text(DesktopStrings.t("Диаграмма", "Chart"), fontSize = 12.sp) }
                }
            }
        }

        // Navigation and Period controls
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Steps the anchor date back one unit of the current period type; minusMonths clamps
            // to the month's length, so 31 March becomes 28 or 29 February, and stepping forward
            // afterwards keeps the clamped day.
            OutlinedButton(onClick = {
                selectedDate = when (periodType) {
                    DesktopBudgetPeriod.WEEK -> selectedDate.minusWeeks(1)
                    DesktopBudgetPeriod.MONTH -> selectedDate.minusMonths(1)
                    DesktopBudgetPeriod.YEAR -> selectedDate.minusYears(1)
                }
            }) { Text("‹", fontSize = 16.sp) }

            // The label comes from the computed state; clicking it opens the period-type picker,
            // not a date picker.
            TextButton(onClick = { showPeriodPicker = true }) {
                Text(
                    text = planFactState.periodLabel,
                    color = accentGreen,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }

            OutlinedButton(onClick = {
                selectedDate = when (periodType) {
                    DesktopBudgetPeriod.WEEK -> selectedDate.plusWeeks(1)
                    DesktopBudgetPeriod.MONTH -> selectedDate.plusMonths(1)
                    DesktopBudgetPeriod.YEAR -> selectedDate.plusYears(1)
                }
            }) { Text("›", fontSize = 16.sp) }
        }

        // With no rows a centred placeholder is shown; weight(1f) lets it take the column's
        // remaining height.
        if (planFactState.rows.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text(DesktopStrings.t("Нет активных бюджетов", "No active budgets"), color = textMuted)
            }
        } else {
            if (chartView) {
                // Bar length comes from factAmount and colour from the sign of signedFactAmount,
                // so zero counts as green; the row itself rides along as payload for the click
                // handler.
                val items = planFactState.rows.map { row ->
                    DesktopBarItem(
                        label = row.categoryName,
                        value = row.factAmount,
                        color = if (row.signedFactAmount >= 0) Green else Red,
                        payload = row,
                    )
                }
                DesktopBarChart(
                    data = items,
                    barHeight = 30.dp,
                    formatValue = { v -> "%.0f".format(v) },
                    onBarClick = { item ->
                        val row = item.payload as? DesktopPlanFactRow
                        if (row != null) {
                            onFactDrill(row.categoryName, DesktopPlanFact.factTransactions(snapshot, row))
                        }
                    },
                )
            } else {
                // Scrollable table; header and rows share the horizontal scroll state
                val horizontalScrollState = rememberScrollState()
                // Only the body scrolls vertically, so the header stays in place; header and body
                // share horizontalScrollState so the columns stay aligned when scrolled sideways.
                val verticalScrollState = rememberScrollState()

                Column(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Headers
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surface)
                            .horizontalScroll(horizontalScrollState),
                    ) {
                        // These widths (170, 100, 100, 100 and 64 dp) must match the cell widths
                        // in PlanFactRowUi, or the headers drift off their columns.
                        Row(
                            modifier = Modifier.padding(vertical = 6.dp),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Head(DesktopStrings.category(), 170.dp, end = false)
                            Head(DesktopStrings.plan(), 100.dp, end = true)
                            Head(DesktopStrings.fact(), 100.dp, end = true)
                            Head(DesktopStrings.remaining(), 100.dp, end = true)
                            Head("%", 64.dp, end = true)
                        }
                        HorizontalDivider(color = glassBorder)
                    }

                    // Rows
                    Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        // The end and bottom padding leave room for the scrollbars drawn over this
                        // Box.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(end = 12.dp, bottom = 12.dp)
                                .horizontalScroll(horizontalScrollState)
                                .verticalScroll(verticalScrollState),
                        ) {
                            // Every row, the last included, is followed by a faint divider.
                            planFactState.rows.forEach { row ->
                                PlanFactRowUi(
                                    row = row,
                                    snapshot = snapshot,
                                    onFactClick = {
                                        onFactDrill(row.categoryName, DesktopPlanFact.factTransactions(snapshot, row))
                                    },
                                )
                                HorizontalDivider(color = glassBorder.copy(alpha = 0.45f))
                            }
                        }
                        // Both scrollbars are drawn over the scrolling column inside the same Box
                        // rather than beside it.
                        VerticalScrollbar(
                            rememberScrollbarAdapter(verticalScrollState),
                            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(top = 4.dp, bottom = 12.dp),
                        )
                        HorizontalScrollbar(
                            rememberScrollbarAdapter(horizontalScrollState),
                            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(start = 4.dp, end = 12.dp),
                        )
                    }
                }
            }
        }
    }

    // The dialog sits outside the Column and shows whenever the flag is set; both dismissing and
    // selecting clear the flag.
    if (showPeriodPicker) {
        GlassListPickerDialog(
            title = DesktopStrings.periodTypeTitle(),
            items = DesktopStrings.periodTypeItems(),
            selectedIndex = when (periodType) {
                // This index mapping must match the order of periodTypeItems and the reverse
                // mapping in onSelect.
                DesktopBudgetPeriod.WEEK -> 0
                DesktopBudgetPeriod.MONTH -> 1
                DesktopBudgetPeriod.YEAR -> 2
            },
            onDismiss = { showPeriodPicker = false },
            onSelect = { index ->
                periodType = when (index) {
                    // Any index other than 0 or 2 falls back to MONTH. Every selection, even of
                    // the current type, resets the date to today.
                    0 -> DesktopBudgetPeriod.WEEK
                    2 -> DesktopBudgetPeriod.YEAR
                    else -> DesktopBudgetPeriod.MONTH
                }
                selectedDate = LocalDate.now()
                showPeriodPicker = false
            },
        )
    }
}

@Composable
private fun PlanFactRowUi(
    row: DesktopPlanFactRow,
    snapshot: LedgerSnapshot,
    onFactClick: () -> Unit,
) {
    // A positive diff is always favourable: for income, fact above plan; for expenses, fact below
    // plan. For example, expense plan 500 and fact 620 give -120, shown in red, while income plan
    // 1000 and fact 1200 give +200, shown in green.
    val diff = if (row.isIncome) row.factAmount - row.planAmount else row.planAmount - row.factAmount
    val labelColor = if (row.isIncome) incomeColor() else expenseColor()

    // Five fixed-width cells line up under the headers. The fact cell turns red only for expenses
    // at or past 100% and triggers the drill-down. The percent text uses toInt, which truncates
    // toward zero, so 0.999 shows as 99%.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 1. Category name
        Text(
            text = row.categoryName,
            modifier = Modifier.width(170.dp),
            color = labelColor,
            fontSize = 13.sp,
            maxLines = 2,
        )

        // 2. Planned budget column
        Text(
            text = DesktopBudgetProgress.formatMoney(row.planAmount, snapshot),
            modifier = Modifier.width(100.dp),
            fontSize = 13.sp,
            textAlign = TextAlign.End,
        )

        // 3. Actual value (click drills down into the transactions)
        Text(
            text = DesktopBudgetProgress.formatMoney(row.factAmount, snapshot),
            modifier = Modifier.width(100.dp).clickable(onClick = onFactClick),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            color = if (!row.isIncome && row.percent >= 1.0f) Red else MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.End,
        )

        // 4. Surplus vs Deficit value
        Text(
            text = DesktopBudgetProgress.formatMoney(diff, snapshot),
            modifier = Modifier.width(100.dp),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            color = if (diff >= 0) Green else Red,
            textAlign = TextAlign.End,
        )

        // 5. Completion %
        Text(
            text = "${(row.percent * 100).toInt()}%",
            modifier = Modifier.width(64.dp),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            color = percentColor(row.percent, row.isIncome),
            textAlign = TextAlign.End,
        )
    }
}

@Composable
private fun Head(text: String, width: androidx.compose.ui.unit.Dp, end: Boolean = false) {
    // Header cell: end-aligned for numeric columns, start-aligned for the category.
    Text(
        text = text,
        modifier = Modifier.width(width),
        color = textMuted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = if (end) TextAlign.End else TextAlign.Start,
    )
}

/**
 * Maps completion to a colour. At 1.0 or above it returns the solid end colour: green for income,
 * red for expenses. Otherwise it blends by the fraction clamped to 0..1. Income runs from yellow
 * toward green, and expenses from green toward yellow. For example, an expense at 0.5 sits halfway
 * between green and yellow, an expense at 1.2 is red, and a negative percent clamps to 0, giving
 * yellow for income and green for expenses.
 */
private fun percentColor(percent: Float, isIncome: Boolean): Color {
    val progress = percent.coerceIn(0f, 1f)
    val overLimit = percent >= 1.0f
    return if (isIncome) {
        if (overLimit) Green
        else lerp(Yellow, Green, progress)
    } else {
        if (overLimit) Red
        else lerp(Green, Yellow, progress)
    }
}
