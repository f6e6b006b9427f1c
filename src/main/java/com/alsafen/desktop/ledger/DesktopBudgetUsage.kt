/*
 * Works out how much of each expense budget has been used over a chosen week, month or year. The
 * period is split into slices: days for a week, fiscal weeks for a month, fiscal months for a
 * year. Each slice gets a planned amount prorated from the budgets and an actual amount summed
 * from matching expense transactions. factTransactions reuses factMatches with a row's stored
 * range and category ids, so the drill-down list matches the row's actual amount. All millisecond
 * conversions use the system default zone, and labels use the app language's locale.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopUiPrefs
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Использование бюджетов: фактические суммы расходов по категориям бюджета. */
object DesktopBudgetUsage {
    fun compute(
        snapshot: LedgerSnapshot,
        periodType: DesktopBudgetPeriod = DesktopBudgetPeriod.MONTH,
        selectedDate: LocalDate = LocalDate.now(),
    ): DesktopBudgetUsageState {
        // Pairs a budget with the category ids used to match its spending.
        data class BudgetWithCats(val budget: DesktopBudget, val expenseCatIds: List<Long>)

        val (start, end) = DesktopBudgetProgress.periodRangeMillis(selectedDate, periodType)
        // Transactions on accounts excluded from the total balance never count as actual spending.
        val excludedIds = snapshot.accounts.filter { it.excludeFromTotalBalance }.mapTo(HashSet()) { it.id }

        // Only EXPENSE budgets are kept, and a budget is dropped when parseCategoryIds returns
        // null.
        val budgetsWithCats = snapshot.budgets
            .filter { it.budgetType.equals("EXPENSE", ignoreCase = true) }
            .mapNotNull { b ->
                val ids = DesktopBudgetMatch.parseCategoryIds(b) ?: return@mapNotNull null
                // An id with no matching category has a null type, which never equals EXPENSE, so
                // it is filtered out here.
                val expOnly = ids.filter { id ->
                    snapshot.categories.find { it.id == id }?.type.equals("EXPENSE", ignoreCase = true)
                }
                // If no id is an expense category, all parsed ids are kept instead, so this step
                // never empties a budget's list.
                BudgetWithCats(b, if (expOnly.isNotEmpty()) expOnly else ids)
            }

        // Every row matches against this deduplicated union, so a transaction covered by two
        // budgets counts once in actual, while planned still adds both limits.
        val allExpenseCatIds = budgetsWithCats.flatMap { it.expenseCatIds }.distinct()

        val subPeriods = generateSubPeriods(selectedDate, periodType)

        val rows = subPeriods.map { (subStart, subEnd) ->
            val planned = budgetsWithCats.sumOf { budgetLimit(it.budget, subStart, subEnd) }
            val actual = snapshot.transactions
                .asSequence()
                .filter { tx ->
                    factMatches(tx, snapshot, excludedIds, allExpenseCatIds, subStart, subEnd)
                }
                .sumOf { snapshot.liveAmountInBase(it) }

            DesktopBudgetUsageRow(
                periodStart = subStart,
                periodEnd = subEnd,
                dateLabel = formatSubPeriodLabel(subStart, subEnd, periodType),
                planAmount = planned,
                factAmount = actual,
                remaining = planned - actual,
                percent = if (planned > 0.0) (actual / planned).toFloat() else 0f,
                categoryIds = allExpenseCatIds,
            )
        }

        // Period label for the header
        val periodLabel = formatUsagePeriodLabel(selectedDate, periodType)

        return DesktopBudgetUsageState(
            periodType = periodType,
            selectedDate = selectedDate,
            periodLabel = periodLabel,
            rows = rows,
        )
    }

    internal fun formatUsagePeriodLabel(date: LocalDate, periodType: DesktopBudgetPeriod): String {
        val (start, end) = DesktopBudgetProgress.periodRangeMillis(date, periodType)
        val zone = ZoneId.systemDefault()
        val startDate = Instant.ofEpochMilli(start).atZone(zone).toLocalDate()
        val endDate = Instant.ofEpochMilli(end).atZone(zone).toLocalDate()
        val loc = DesktopUiPrefs.appLanguage().resolveLocale()
        return when (periodType) {
            DesktopBudgetPeriod.WEEK -> {
                val fmt = DateTimeFormatter.ofPattern("d MMM", loc)
                "${startDate.format(fmt)} – ${endDate.format(fmt)}"
            }
            DesktopBudgetPeriod.MONTH -> {
                val fmt = DateTimeFormatter.ofPattern("LLLL yyyy", loc)
                // With periodEndDay 0 the month is named after its first day, otherwise after its
                // last day, so a range from 25 Jan to 24 Feb reads as February.
                val labelDate = if (DesktopFiscalCalendar.current.periodEndDay == 0) startDate else endDate
                val raw = labelDate.format(fmt)
                // Only the first character is capitalised, because some locales give lowercase
                // month names.
                raw.replaceFirstChar { it.uppercase(Locale.ROOT) }
            }
            DesktopBudgetPeriod.YEAR -> DesktopFiscalCalendar.current.yearLabel(date)
        }
    }

    /** Транзакции, учтённые бюджетом за период (для drill-down). */
    fun factTransactions(
        snapshot: LedgerSnapshot,
        row: DesktopBudgetUsageRow,
    ): List<DesktopTransaction> {
        // Built the same way as in compute, so the drill-down uses the same account exclusions.
        val excludedIds = snapshot.accounts.filter { it.excludeFromTotalBalance }.mapTo(HashSet()) { it.id }
        return snapshot.transactions
            .filter { tx ->
                factMatches(tx, snapshot, excludedIds, row.categoryIds, row.periodStart, row.periodEnd)
            }
            .sortedByDescending { it.dateMs }
    }

    private fun factMatches(
        tx: DesktopTransaction,
        snapshot: LedgerSnapshot,
        excludedIds: Set<Long>,
        categoryIds: List<Long>,
        start: Long,
        end: Long,
    ): Boolean {
        if (!tx.countsInTotals() || tx.accountId in excludedIds) return false
        if (tx.dateMs !in start..end) return false
        if (!tx.type.equals("EXPENSE", ignoreCase = true)) return false
        // An empty category list matches nothing rather than everything.
        if (categoryIds.isEmpty()) return false
        return DesktopBudgetMatch.matchesCategoryIds(tx, categoryIds, snapshot.categories)
    }

    private fun budgetLimit(
        budget: DesktopBudget,
        subStart: Long,
        subEnd: Long,
    ): Double {
        val zone = ZoneId.systemDefault()
        val subStartDate = Instant.ofEpochMilli(subStart).atZone(zone).toLocalDate()
        val subEndDate = Instant.ofEpochMilli(subEnd).atZone(zone).toLocalDate()
        // A one-off budget counts only in the slice where its startDate falls, with subEnd
        // excluded.
        val singleActive = !budget.isRecurring && budget.startDate in subStart until subEnd
        if (!budget.isRecurring && !singleActive) return 0.0
        // Scales the limit to a monthly amount: WEEK times 0.25, YEAR divided by 12, and any other
        // type as is, so a yearly 1200 becomes 100.
        val monthlyEquiv = when (budget.periodType.uppercase()) {
            "WEEK" -> budget.limitAmount * 0.25
            "YEAR" -> budget.limitAmount / 12.0
            else -> budget.limitAmount
        }
        // A recurring budget is prorated by slice days over the length of the calendar month
        // containing subStart. For example, 100 monthly over a 7-day slice in a 30-day month gives
        // about 23.33. A one-off budget gets the whole monthly amount.
        return if (budget.isRecurring) {
            val totalDays = subStartDate.lengthOfMonth()
            // plusDays(1) counts the end day too, so a one-day slice counts as 1 day and not 0.
            monthlyEquiv * (ChronoUnit.DAYS.between(subStartDate, subEndDate.plusDays(1)).toDouble() / totalDays)
        } else monthlyEquiv
    }

    /**
     * Each slice is one step finer than the period type, and every slice is an inclusive start and
     * end pair in milliseconds.
     */
    private fun generateSubPeriods(
        date: LocalDate,
        type: DesktopBudgetPeriod,
    ): List<Pair<Long, Long>> {
        val zone = ZoneId.systemDefault()
        val (start, end) = DesktopBudgetProgress.periodRangeMillis(date, type)
        val startDate = Instant.ofEpochMilli(start).atZone(zone).toLocalDate()
        val endDate = Instant.ofEpochMilli(end).atZone(zone).toLocalDate()

        return when (type) {
            DesktopBudgetPeriod.WEEK -> daySlices(startDate, endDate, zone)
            DesktopBudgetPeriod.MONTH -> weekSlices(startDate, endDate, zone)
            DesktopBudgetPeriod.YEAR -> monthSlices(startDate, endDate, zone)
        }
    }

    /**
     * Makes one slice per day, from startDate through endDate inclusive.
     */
    private fun daySlices(startDate: LocalDate, endDate: LocalDate, zone: ZoneId) =
        buildList {
            var d = startDate
            while (!d.isAfter(endDate)) {
                add(rangeMillis(d, d, zone))
                d = d.plusDays(1)
            }
        }

    private fun weekSlices(startDate: LocalDate, endDate: LocalDate, zone: ZoneId) =
        buildList {
            // The first fiscal week can start before the period. Weeks are clamped to the period,
            // so a month from the 1st to the 31st whose week starts on the 29th before it begins
            // with a slice from the 1st to the 4th.
            var weekStart = DesktopFiscalCalendar.current.weekStartOn(startDate)
            while (!weekStart.isAfter(endDate)) {
                val weekEnd = weekStart.plusDays(6)
                val clampedStart = maxOf(weekStart, startDate)
                val clampedEnd = minOf(weekEnd, endDate)
                // Slices left empty by clamping are skipped.
                if (!clampedStart.isAfter(clampedEnd)) add(rangeMillis(clampedStart, clampedEnd, zone))
                weekStart = weekStart.plusWeeks(1)
            }
        }

    private fun monthSlices(startDate: LocalDate, endDate: LocalDate, zone: ZoneId) =
        buildList {
            val cal = DesktopFiscalCalendar.current
            var cursor = startDate
            var guard = 0
            // guard caps the loop at 10,000 passes in case monthContaining fails to move the
            // cursor forward.
            while (!cursor.isAfter(endDate) && guard++ < 10_000) {
                val full = cal.monthContaining(cursor)
                val clampedStart = maxOf(full.start, startDate)
                val clampedEnd = minOf(full.end, endDate)
                if (!clampedStart.isAfter(clampedEnd)) add(rangeMillis(clampedStart, clampedEnd, zone))
                // The next pass starts the day after the current fiscal month ends.
                cursor = full.end.plusDays(1)
            }
        }

    private fun rangeMillis(start: LocalDate, end: LocalDate, zone: ZoneId): Pair<Long, Long> {
        val s = start.atStartOfDay(zone).toInstant().toEpochMilli()
        // The end is 23:59:59 on the last day, matching the inclusive range check in factMatches.
        val e = end.atTime(23, 59, 59).atZone(zone).toInstant().toEpochMilli()
        return s to e
    }

    /**
     * Row labels are one step finer than the header: a day for a week, a date range for a month,
     * and a month name for a year.
     */
    private fun formatSubPeriodLabel(start: Long, end: Long, periodType: DesktopBudgetPeriod): String {
        val zone = ZoneId.systemDefault()
        val s = Instant.ofEpochMilli(start).atZone(zone).toLocalDate()
        val e = Instant.ofEpochMilli(end).atZone(zone).toLocalDate()
        val loc = DesktopUiPrefs.appLanguage().resolveLocale()
        return when (periodType) {
            DesktopBudgetPeriod.WEEK -> s.format(DateTimeFormatter.ofPattern("d MMM", loc))
            DesktopBudgetPeriod.MONTH -> {
                val fmt = DateTimeFormatter.ofPattern("d MMM", loc)
                // A slice of a single day shows one date instead of a range.
                if (s == e) s.format(fmt) else "${s.format(fmt)} – ${e.format(fmt)}"
            }
            DesktopBudgetPeriod.YEAR -> {
                val fmt = DateTimeFormatter.ofPattern("LLLL", loc)
                s.format(fmt).replaceFirstChar { it.uppercase(Locale.ROOT) }
            }
        }
    }
}
