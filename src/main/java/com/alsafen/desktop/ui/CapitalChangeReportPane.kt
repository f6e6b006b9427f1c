/*
 * Renders a capital-over-time report for a ledger snapshot, either as a bar chart or as a
 * scrollable two-column table of date and capital. Rows come from DesktopCapitalChange.compute and
 * drive both views. The chart leaves out the start row and passes a clicked bar's row to
 * onRowClick. The table keeps its header fixed above the scrolling rows and fires onRowClick on
 * any row except the start row.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsafen.desktop.ledger.DateRange
import com.alsafen.desktop.ledger.DesktopCapital
import com.alsafen.desktop.ledger.DesktopCapitalChange
import com.alsafen.desktop.ledger.DesktopCapitalChangeRow
import com.alsafen.desktop.ledger.DesktopReportSettings
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.expenseColor
import com.alsafen.desktop.theme.glassBorder
import com.alsafen.desktop.theme.incomeColor
import com.alsafen.desktop.theme.textMuted

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

@Composable
fun CapitalChangeReportPane(
    snapshot: LedgerSnapshot,
    range: DateRange,
    settings: DesktopReportSettings,
    onRowClick: (DesktopCapitalChangeRow) -> Unit,
) {
    // Rows are recomputed only when snapshot, range or settings change, not on every
    // recomposition.
    val rows = remember(snapshot, range, settings) {
        DesktopCapitalChange.compute(snapshot, range, settings)
    }
    // With no rows, only a centered no-data message is shown, and the early return skips both the
    // chart and the table.
    if (rows.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(DesktopStrings.noData(), color = textMuted)
        }
        return
    }
    // More than one currency among the selected accounts (all accounts when none are selected)
    val multi = remember(snapshot, settings.selectedAccountIds) {
        // An empty selection counts as all accounts. Currency codes are deduplicated, so two
        // accounts in the same currency still give one entry.
        val cs = (if (settings.selectedAccountIds.isEmpty()) snapshot.accounts
        else snapshot.accounts.filter { it.id in settings.selectedAccountIds })
            .map { it.currencyCode }.distinct()
        cs.size > 1
    }
    // The symbol is for the base currency and is shown only when currencies are mixed or
    // conversion is on.
    val symbol = DesktopCapital.symbolFor(snapshot.baseCurrencyCode, snapshot)
    val fmt = remember {
        // With these symbols and this pattern, 1234567.5 is formatted as "1 234 567,50" and -0.5
        // as "-0,50". The formatter is remembered without keys, so it is built once per
        // composition.
        val s = DecimalFormatSymbols(Locale("ru")).apply { groupingSeparator = ' '; decimalSeparator = ',' }
        DecimalFormat("#,##0.00", s)
    }

    if (DesktopReportCharts.isChartView(settings.viewType)) {
        // Start rows are dropped here, so the chart shows only the change points. Bar color uses a
        // plain sign test, so 0.0 gets the income color.
        val data = rows.filterNot { it.isStart }.map { r ->
            DesktopBarItem(
                label = r.label,
                value = r.capital,
                color = if (r.capital >= 0) incomeColor() else expenseColor(),
                payload = r,
            )
        }
        DesktopBarChart(
            data = data,
            showValues = true,
            formatValue = { v -> fmt.format(v) },
            onBarClick = { (it.payload as? DesktopCapitalChangeRow)?.let(onRowClick) },
        )
        return
    }

    val headerBg = MaterialTheme.colorScheme.surface
    val vScroll = rememberScrollState()
    Column(Modifier.fillMaxSize()) {
        // The header sits outside the scrolling column, so it stays visible while rows scroll.
        Column(Modifier.fillMaxWidth().background(headerBg)) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both header cells use weight 1f, matching the two cells of each data row, so the
                // columns line up.
                Text(DesktopStrings.date(), Modifier.weight(1f), color = textMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(DesktopStrings.t("Капитал", "Capital"), Modifier.weight(1f), color = textMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
            }
            HorizontalDivider(color = glassBorder)
        }
        // This box takes whatever height is left below the header and stacks the scrollbar over
        // the rows.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Column(
                Modifier.fillMaxSize().padding(end = 12.dp).verticalScroll(vScroll),
            ) {
                for (r in rows) {
                    // The 0.005 tolerance gives a neutral color to amounts that format as 0,00.
                    // For example, 0.004 and -0.003 both show in the onSurface color.
                    val color = when {
                        r.capital > 0.005 -> incomeColor()
                        r.capital < -0.005 -> expenseColor()
                        else -> MaterialTheme.colorScheme.onSurface
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !r.isStart) { onRowClick(r) }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            r.label,
                            Modifier.weight(1f),
                            fontSize = 13.sp,
                            fontWeight = if (r.isStart) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (r.isStart) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f) else MaterialTheme.colorScheme.onSurface,
                        )
                        Text(
                            text = if (multi || settings.convertCurrency) "$symbol ${fmt.format(r.capital)}" else fmt.format(r.capital),
                            modifier = Modifier.weight(1f),
                            color = color,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.End,
                        )
                    }
                    HorizontalDivider(color = glassBorder.copy(alpha = 0.45f))
                }
            }
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(vScroll),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 4.dp),
            )
        }
    }
}
