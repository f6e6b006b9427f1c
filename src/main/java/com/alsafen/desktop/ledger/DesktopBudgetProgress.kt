/*
 * Builds the budget screen state and the small formatting helpers the screen uses. compute turns a
 * period type and date into an inclusive epoch-millisecond range, keeps the transactions in that
 * range, and turns each budget into a row holding spent, scaled limit and fill percent, sorted
 * fullest first. periodRangeMillis is the one source of range bounds for compute and
 * formatPeriodLabel, so the rows and the header label describe the same fiscal period. The color
 * and money helpers take row values and do not depend on compute.
 */
package com.alsafen.desktop.ledger

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.alsafen.desktop.ui.DesktopStrings
import com.alsafen.desktop.ui.DesktopUiPrefs
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal object DesktopBudgetProgress {

    fun compute(
        snapshot: LedgerSnapshot,
        periodType: DesktopBudgetPeriod = DesktopBudgetPeriod.MONTH,
        selectedDate: LocalDate = LocalDate.now(),
    ): DesktopBudgetScreenState {
        val (rangeStart, rangeEnd) = periodRangeMillis(selectedDate, periodType)
        val dayProgress = dayProgressInRange(rangeStart, rangeEnd)
        // Accounts flagged excludeFromTotalBalance drop all of their transactions from every
        // budget, not just from the balance total.
        val excludedIds = snapshot.accounts.filter { it.excludeFromTotalBalance }.map { it.id }.toSet()
        val periodTx = snapshot.transactions.filter { tx ->
            tx.countsInTotals() &&
                tx.dateMs in rangeStart..rangeEnd &&
                tx.accountId !in excludedIds
        }

        val rows = snapshot.budgets.mapNotNull { budget ->
            if (!DesktopBudgetMatch.hasAxes(budget)) return@mapNotNull null
            // One-off budgets only show in the period that contains their start date.
            if (!budget.isRecurring && budget.startDate !in rangeStart..rangeEnd) return@mapNotNull null
            val ids = DesktopBudgetMatch.parseCategoryIds(budget)
            val isIncome = budget.budgetType.equals(BUDGET_TYPE_INCOME, true)
            val txKind = if (isIncome) "INCOME" else "EXPENSE"
            // Income budgets sum INCOME transactions and all others sum EXPENSE, with the type
            // compared ignoring case. Amounts are summed through liveAmountInBase, so rows in
            // different currencies add up in the base currency.
            val spent = periodTx
                .filter { tx ->
                    tx.type.equals(txKind, true) &&
                        DesktopBudgetMatch.matches(tx, budget, snapshot)
                }
                .sumOf { snapshot.liveAmountInBase(it) }
            // Recurring limits are treated as monthly amounts, so a limit of 400 shows as 100 in a
            // week view and 4800 in a year view. One-off budgets keep their amount in every view.
            val periodFactor = budgetScale(periodType, budget.isRecurring)
            // limitOn is given the range start, so the history lookup uses the limit in effect
            // when the period begins.
            val baseLimit = DesktopBudgetMatch.limitOn(budget, snapshot.budgetLimitHistory, rangeStart)
            val limit = baseLimit * periodFactor
            // The percent is capped at 1.5 for the bar, so 500 spent against a limit of 200 gives
            // 1.5 rather than 2.5. A negative sum clamps to 0.
            val percent = if (limit > 0.0) {
                (spent / limit).toFloat().coerceIn(0f, 1.5f)
            } else {
                // Without a limit any spending counts as fully over budget.
                if (spent == 0.0) 0f else 1.5f
            }
            DesktopBudgetRow(
                budget.id,
                budgetDisplayName(budget, snapshot),
                limit,
                spent,
                percent,
                isIncome,
                ids.orEmpty(),
            )
        }.sortedByDescending { it.percent }

        return DesktopBudgetScreenState(
            periodType,
            selectedDate,
            formatPeriodLabel(selectedDate, periodType),
            dayProgress,
            rangeStart,
            rangeEnd,
            rows,
        )
    }

    /**
     * Moves by whole calendar units using java.time, which clamps to the last valid day, so
     * January 31 plus one month gives the end of February.
     */
    fun shiftDate(date: LocalDate, period: DesktopBudgetPeriod, delta: Int): LocalDate = when (period) {
        DesktopBudgetPeriod.WEEK -> date.plusWeeks(delta.toLong())
        DesktopBudgetPeriod.MONTH -> date.plusMonths(delta.toLong())
        DesktopBudgetPeriod.YEAR -> date.plusYears(delta.toLong())
    }

    fun periodRangeMillis(date: LocalDate, period: DesktopBudgetPeriod): Pair<Long, Long> {
        val zone = ZoneId.systemDefault()
        val cal = DesktopFiscalCalendar.current
        val range = when (period) {
            DesktopBudgetPeriod.WEEK -> cal.weekContaining(date)
            DesktopBudgetPeriod.MONTH -> cal.monthContaining(date)
            DesktopBudgetPeriod.YEAR -> cal.yearContaining(date)
        }
        // The end is pinned to 23:59:59.999 of the last day in the system zone, so the inclusive
        // range covers that whole final day.
        val startMs = range.start.atStartOfDay(zone).toInstant().toEpochMilli()
        val endMs = range.end.atTime(23, 59, 59, 999_000_000)
            .atZone(zone).toInstant().toEpochMilli()
        return startMs to endMs
    }

    /**
     * Gives the share of the range already elapsed: 0 before it starts, 1 after it ends, 0.5
     * halfway through, and 0 for an empty or inverted range.
     */
    fun dayProgressInRange(rangeStart: Long, rangeEnd: Long): Float {
        val span = rangeEnd - rangeStart
        if (span <= 0L) return 0f
        val elapsed = System.currentTimeMillis() - rangeStart
        return (elapsed.toFloat() / span.toFloat()).coerceIn(0f, 1f)
    }

    /**
     * Income uses reversed thresholds because a high share is good there. At 0.65 an expense row
     * is yellow and an income row is green.
     */
    fun budgetColor(percent: Float, isIncome: Boolean): Color {
        val green = Color(0xFF4CAF50)
        val yellow = Color(0xFFFFA500)
        val red = Color(0xFFF44336)
        return if (isIncome) {
            when {
                percent >= 0.50f -> green
                percent >= 0.20f -> yellow
                else -> red
            }
        } else {
            when {
                percent < 0.50f -> green
                percent < 0.80f -> yellow
                else -> red
            }
        }
    }

    fun savingColor(saving: Double, expenseLimit: Double): Color {
        val green = Color(0xFF4CAF50)
        val yellow = Color(0xFFFFA500)
        val red = Color(0xFFF44336)
        // With a zero limit there is no ratio to take, so only the sign of the saving decides the
        // color.
        if (expenseLimit == 0.0) return if (saving >= 0) green else red
        if (saving <= 0) return red
        // The fraction is split at 0.5 into two blends. A saving of 75 against a limit of 100
        // gives 0.75, which means lerp(yellow, green, 0.5).
        val fraction = (saving / expenseLimit).coerceIn(0.0, 1.0).toFloat()
        return if (fraction <= 0.5f) {
            lerp(red, yellow, fraction * 2f)
        } else {
            lerp(yellow, green, (fraction - 0.5f) * 2f)
        }
    }

    fun formatMoney(amount: Double, snapshot: LedgerSnapshot): String {
        val code = snapshot.baseCurrencyCode
        val symbol = DesktopCapital.symbolFor(code, snapshot)
        // Negative amounts use the U+2212 minus sign before the absolute value, which is grouped
        // and shown with two decimals in the default locale.
        val sign = if (amount < 0) "\u2212" else ""
        return "$sign${String.format(Locale.getDefault(), "%,.2f", kotlin.math.abs(amount))} $symbol"
    }

    private fun budgetScale(period: DesktopBudgetPeriod, isRecurring: Boolean): Double {
        if (!isRecurring) return 1.0
        return when (period) {
            DesktopBudgetPeriod.WEEK -> 0.25
            DesktopBudgetPeriod.MONTH -> 1.0
            DesktopBudgetPeriod.YEAR -> 12.0
        }
    }

    /**
     * Joins the payee, category names, project path and classification path with " · ". Lookups
     * that fail or give blank names are skipped, and if nothing is left it falls back to a
     * localized "Budget".
     */
    private fun budgetDisplayName(budget: DesktopBudget, snapshot: LedgerSnapshot): String {
        val ids = DesktopBudgetMatch.parseCategoryIds(budget)
        val parts = mutableListOf<String>()
        budget.payeeId?.let { pid ->
            snapshot.payees.firstOrNull { it.id == pid }?.name?.takeIf { it.isNotBlank() }?.let(parts::add)
        }
        // A single id shows the first category that resolves. When there are several ids, every
        // resolvable name is joined with commas and unknown ids are dropped.
        val first = ids?.firstNotNullOfOrNull { cid -> snapshot.categories.firstOrNull { it.id == cid } }
        if (first != null) {
            val categoryIds = ids.orEmpty()
            if (categoryIds.size > 1) {
                val names = categoryIds.mapNotNull { cid -> snapshot.categories.firstOrNull { it.id == cid }?.name }
                names.joinToString(", ").ifBlank { null }?.let(parts::add)
            } else {
                parts += first.name
            }
        }
        budget.projectId?.let { pid ->
            val path = DesktopPathUtils.projectPath(pid, snapshot.projects).ifBlank {
                snapshot.projects.firstOrNull { it.id == pid }?.name.orEmpty()
            }
            if (path.isNotBlank()) parts += path
        }
        budget.classificationId?.let { cid ->
            val path = DesktopPathUtils.classificationPath(cid, snapshot.classifications).ifBlank {
                snapshot.classifications.firstOrNull { it.id == cid }?.name.orEmpty()
            }
            if (path.isNotBlank()) parts += path
        }
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
            ?: DesktopStrings.t("Бюджет", "Budget")
    }

    fun formatPeriodLabel(date: LocalDate, period: DesktopBudgetPeriod): String {
        val (startMs, endMs) = periodRangeMillis(date, period)
        val zone = ZoneId.systemDefault()
        val start = Instant.ofEpochMilli(startMs).atZone(zone).toLocalDate()
        val end = Instant.ofEpochMilli(endMs).atZone(zone).toLocalDate()
        // The label follows the app's language setting, not the system locale.
        val locale = DesktopUiPrefs.appLanguage().resolveLocale()
        return when (period) {
            DesktopBudgetPeriod.WEEK -> {
                val fmt = DateTimeFormatter.ofPattern("d MMM", locale)
                "${start.format(fmt)} – ${end.format(fmt)}"
            }
            DesktopBudgetPeriod.MONTH -> {
                // "LLLL" is the standalone month name. Its first character is uppercased because
                // some locales give month names in lowercase.
                val fmt = DateTimeFormatter.ofPattern("LLLL yyyy", locale)
                start.format(fmt).replaceFirstChar { it.uppercase(Locale.ROOT) }
            }
            // The year label uses the start date's year, so a fiscal year that crosses into the
            // next calendar year shows only its first year.
            DesktopBudgetPeriod.YEAR -> start.year.toString()
        }
    }

    private const val BUDGET_TYPE_INCOME = "INCOME"
}
