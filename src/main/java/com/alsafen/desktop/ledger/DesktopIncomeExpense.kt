/*
 * Builds an income-versus-expense report by splitting the date range into period columns, each
 * summing the base-currency size of the income and expense transactions dated inside it. When
 * comparison is on, each column also gets a delta against the equivalent earlier period from the
 * fiscal calendar, counted over all reportable transactions rather than only those in the range. A
 * total row and an average row always close a non-empty list. drill maps any row except the
 * average back to its transactions through the row's from/to window.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings
import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs

/**
 * Income/expense per period column, followed by a total row and an average row.
 */
object DesktopIncomeExpense {

    fun compute(
        snapshot: LedgerSnapshot,
        range: DateRange,
        reconcileStatuses: Set<String>? = null,
        settings: DesktopReportSettings = DesktopReportSettings(),
    ): List<DesktopIncomeExpenseRow> {
        // With no columns the method returns an empty list, so even the total and average rows are
        // left out.
        val columns = DesktopReportColumns.columns(range, settings.grouping)
        if (columns.isEmpty()) return emptyList()

        val txs = DesktopReports.reportable(snapshot, range, reconcileStatuses, settings)
            .filter {
                it.type.equals("INCOME", true) ||
                    it.type.equals("EXPENSE", true)
            }

        val rows = columns.map { col ->
            var inc = 0.0
            var exp = 0.0
            for (t in txs) {
                // Both column ends are inclusive, so a transaction dated exactly at toMs counts in
                // this column.
                if (t.dateMs in col.fromMs..col.toMs) {
                    // The sign of the amount is ignored; the type alone decides whether it adds to
                    // income or expense. Amounts are converted into the base currency.
                    val a = abs(snapshot.liveAmountInBase(t))
                    when {
                        t.type.equals("INCOME", true) -> inc += a
                        t.type.equals("EXPENSE", true) -> exp += a
                    }
                }
            }
            DesktopIncomeExpenseRow(
                label = col.label,
                fromMs = col.fromMs,
                toMs = col.toMs,
                income = inc,
                expense = exp,
                net = inc - exp,
            )
        }

        // Compare with the previous equivalent period (fiscal-aware).
        val withDelta: List<DesktopIncomeExpenseRow> = if (settings.compareWithPrevious) {
            // The lookback spans all time because the previous periods lie before range, and the
            // first query left out their transactions.
            val lookback = DateRange(0L, Long.MAX_VALUE)
            val prevTxs = DesktopReports.reportable(snapshot, lookback, reconcileStatuses, settings)
                .filter {
                    it.type.equals("INCOME", true) || it.type.equals("EXPENSE", true)
                }
            val zone = ZoneId.systemDefault()
            val normalizedGrouping = DesktopReportColumns.normalizeGrouping(settings.grouping)
            rows.map { row ->
                val rowStart = Instant.ofEpochMilli(row.fromMs).atZone(zone).toLocalDate()
                val prev = DesktopFiscalCalendar.current
                    .shift(rowStart, normalizedGrouping, false)
                val prevFrom = prev.start.atStartOfDay(zone).toInstant().toEpochMilli()
                // The end is the last millisecond of the previous period's final day, which
                // matches the inclusive check in netForRange.
                val prevTo = prev.end.atTime(23, 59, 59, 999_000_000).atZone(zone).toInstant().toEpochMilli()
                val prevNet = netForRange(snapshot, prevTxs, prevFrom, prevTo)
                row.copy(delta = row.net - prevNet)
            }
        } else rows

        // Totals-only mode drops the period rows from the output, but the total and average below
        // are still computed from all of them.
        val display = if (settings.showTotalsOnly) emptyList() else withDelta

        val sumInc = rows.sumOf { it.income }
        val sumExp = rows.sumOf { it.expense }
        // The average divides by the number of period columns: for example, income of 300 across 3
        // columns gives 100.
        val count = rows.size.coerceAtLeast(1)
        val totalDelta = if (settings.compareWithPrevious && withDelta.isNotEmpty()) {
            // The total delta is the sum of the per-column deltas, which equals the total net
            // minus the summed previous-period nets.
            withDelta.sumOf { it.delta ?: it.net }
        } else null

        // The total row spans the whole requested range, so drilling into it returns every income
        // and expense transaction in the range.
        val total = DesktopIncomeExpenseRow(
            label = DesktopStrings.t("Итого", "Total"),
            fromMs = range.fromMs,
            toMs = range.toMs,
            income = sumInc,
            expense = sumExp,
            net = sumInc - sumExp,
            delta = totalDelta,
            isTotal = true,
        )
        val average = DesktopIncomeExpenseRow(
            label = DesktopStrings.t("Среднее", "Average"),
            fromMs = range.fromMs,
            toMs = range.toMs,
            income = sumInc / count,
            expense = sumExp / count,
            net = (sumInc - sumExp) / count,
            delta = totalDelta?.div(count),
            isAverage = true,
        )

        return display + listOf(total, average)
    }

    /** Drill-down: income and expense transactions inside the row's window;
     *  empty for the average row. */
    fun drill(
        snapshot: LedgerSnapshot,
        row: DesktopIncomeExpenseRow,
        reconcileStatuses: Set<String>? = null,
        settings: DesktopReportSettings = DesktopReportSettings(),
    ): List<DesktopTransaction> {
        if (row.isAverage) return emptyList()
        val range = DateRange(row.fromMs, row.toMs)
        // Reportable is queried for the row's own window, and the dates are checked again with
        // both ends inclusive, the same way compute assigned transactions to columns.
        return DesktopReports.reportable(snapshot, range, reconcileStatuses, settings).filter {
            (it.type.equals("INCOME", true) || it.type.equals("EXPENSE", true)) &&
                it.dateMs >= row.fromMs && it.dateMs <= row.toMs
        }
    }

    /**
     * Repeats the column summation of compute for any inclusive window: it takes absolute
     * base-currency amounts and returns income minus expense, skipping all other types.
     */
    private fun netForRange(
        snapshot: LedgerSnapshot,
        txs: List<DesktopTransaction>,
        fromMs: Long,
        toMs: Long,
    ): Double {
        var inc = 0.0
        var exp = 0.0
        for (t in txs) {
            if (t.dateMs in fromMs..toMs) {
                val a = abs(snapshot.liveAmountInBase(t))
                when {
                    t.type.equals("INCOME", true) -> inc += a
                    t.type.equals("EXPENSE", true) -> exp += a
                }
            }
        }
        return inc - exp
    }
}
