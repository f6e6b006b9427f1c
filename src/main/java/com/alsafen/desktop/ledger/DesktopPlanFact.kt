/*
 * Builds plan-versus-fact rows for income and expense budgets over a chosen week, month or year,
 * and lists the transactions behind any one row. compute gets the period's millisecond range from
 * DesktopBudgetProgress and keeps budgets that have axes and are either recurring or start inside
 * that range. For each budget it sums the matching transactions in base currency and compares that
 * sum with the budget's limit scaled to the period. factTransactions applies the same transaction
 * filters again, using the range and budget id stored on a row that compute returned.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings
import java.time.LocalDate

object DesktopPlanFact {
    fun compute(
        snapshot: LedgerSnapshot,
        periodType: DesktopBudgetPeriod = DesktopBudgetPeriod.MONTH,
        selectedDate: LocalDate = LocalDate.now(),
    ): DesktopPlanFactState {
        val (fromMs, toMs) = DesktopBudgetProgress.periodRangeMillis(selectedDate, periodType)
        // Budget limits are monthly; scale them to the selected period.
        val budgetPeriodWeight = when (periodType) {
            // A week plans a quarter of the monthly limit, so a 4000 limit becomes 1000 for a week
            // and 48000 for a year.
            DesktopBudgetPeriod.WEEK -> 0.25
            DesktopBudgetPeriod.MONTH -> 1.0
            DesktopBudgetPeriod.YEAR -> 12.0
        }
        // Transactions on accounts flagged excludeFromTotalBalance never add to any fact sum.
        val excludedAccountIds = snapshot.accounts
            .filter { it.excludeFromTotalBalance }
            .mapTo(HashSet()) { it.id }

        // Budget types are compared without regard to case. A non-recurring budget is kept only
        // when its start date lies inside the period.
        val budgets = snapshot.budgets.filter { it.budgetType.equals("EXPENSE", true) || it.budgetType.equals("INCOME", true) }
            .filter { DesktopBudgetMatch.hasAxes(it) }
            .filter { it.isRecurring || it.startDate in fromMs..toMs }

        // The finished rows are ordered by percent, highest first.
        val rows = budgets.map { b ->
            val catIds = DesktopBudgetMatch.parseCategoryIds(b)
            // The category name comes from the first parsed id that resolves to a known category;
            // ids with no match are skipped.
            val catName = catIds?.firstNotNullOfOrNull { id ->
                snapshot.categories.find { it.id == id.toLong() }
            }?.name
            val isIncome = b.budgetType.equals("INCOME", true)
            val classLabel = b.classificationId
                ?.let { id -> snapshot.classifications.find { it.id == id } }
                ?.name
                ?.takeIf { it.isNotBlank() }
            val projectLabel = b.projectId
                ?.let { id -> snapshot.projects.find { it.id == id } }
                ?.name
                ?.takeIf { it.isNotBlank() }
            val payeeLabel = b.payeeId
                ?.let { id -> snapshot.payees.find { it.id == id } }
                ?.name
                ?.takeIf { it.isNotBlank() }
            // Labels are joined in the order payee, category, project, classification, and missing
            // or blank names are dropped. When none remain, the row is shown as the overall
            // budget.
            val categoryLabel = listOfNotNull(payeeLabel, catName, projectLabel, classLabel)
                .takeIf { it.isNotEmpty() }?.joinToString(" · ")
                ?: DesktopStrings.t("Общий бюджет", "Overall budget")
            val wantedType = if (isIncome) "INCOME" else "EXPENSE"
            // A transaction counts only if it counts in totals, has no linked transaction, is on
            // an included account, falls in the period and has the budget's type.
            val fact = snapshot.transactions
                .asSequence()
                .filter { it.countsInTotals() && it.linkedTransactionId == null && it.accountId !in excludedAccountIds }
                .filter { it.dateMs in fromMs..toMs && it.type.equals(wantedType, true) }
                .filter { DesktopBudgetMatch.matches(it, b, snapshot, true) }
                .sumOf { snapshot.liveAmountInBase(it) }
            // The limit is taken from the limit history as of the period's start, not its end.
            val periodLimit = DesktopBudgetMatch.limitOn(b, snapshot.budgetLimitHistory, fromMs)
            val periodPlan = periodLimit * budgetPeriodWeight
            val factSigned = if (isIncome) fact else -fact
            // A positive deviation means a good result. For example, an expense plan of 1000
            // against a fact of 1200 gives -200 and a percent of 1.2.
            val delta = if (isIncome) fact - periodPlan else periodPlan - fact
            // A plan of zero or less gives a percent of 0, so no division by zero takes place.
            val percent = if (periodPlan > 0) (fact / periodPlan).toFloat() else 0f
            DesktopPlanFactRow(
                categoryName = categoryLabel,
                planAmount = periodPlan,
                factAmount = fact,
                signedFactAmount = factSigned,
                deviation = delta,
                percent = percent,
                categoryIds = catIds ?: emptyList(),
                isIncome = isIncome,
                fromMs = fromMs,
                toMs = toMs,
                budgetId = b.id,
            )
        }.sortedByDescending { it.percent }

        return DesktopPlanFactState(
            periodType = periodType,
            selectedDate = selectedDate,
            periodLabel = DesktopBudgetProgress.formatPeriodLabel(selectedDate, periodType),
            rows = rows,
        )
    }

    fun factTransactions(snapshot: LedgerSnapshot, row: DesktopPlanFactRow): List<DesktopTransaction> {
        val excludedAccountIds = snapshot.accounts
            .filter { it.excludeFromTotalBalance }
            .mapTo(HashSet()) { it.id }
        val wantedType = if (row.isIncome) "INCOME" else "EXPENSE"
        // The budget is found by id first. If that fails, a budget with the same category id list
        // and type is used instead, and if neither exists the result is empty.
        val budget = snapshot.budgets.find { it.id == row.budgetId }
            ?: snapshot.budgets.find { b ->
                DesktopBudgetMatch.parseCategoryIds(b) == row.categoryIds && b.budgetType.equals(wantedType, true)
            } ?: return emptyList()
        // These are the same filters compute uses for the fact sum. The result is sorted newest
        // first.
        return snapshot.transactions
            .filter { it.countsInTotals() && it.linkedTransactionId == null && it.accountId !in excludedAccountIds }
            .filter { it.dateMs in row.fromMs..row.toMs }
            .filter { it.type.equals(wantedType, true) }
            .filter { DesktopBudgetMatch.matches(it, budget, snapshot, true) }
            .sortedByDescending { it.dateMs }
    }
}
