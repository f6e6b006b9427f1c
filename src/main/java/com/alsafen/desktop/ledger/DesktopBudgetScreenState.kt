/*
 * Holds one budget period's rows and derives totals from them; each getter has no backing field,
 * so it refilters the rows on every access.
 */
package com.alsafen.desktop.ledger

import java.time.LocalDate

data class DesktopBudgetScreenState(
    val periodType: DesktopBudgetPeriod,
    val selectedDate: LocalDate,
    val periodLabel: String,
    val dayProgress: Float,
    val rangeStart: Long,
    val rangeEnd: Long,
    val rows: List<DesktopBudgetRow>
) {
    val incomeRows: List<DesktopBudgetRow> get() = rows.filter { it.isIncome }
    val expenseRows: List<DesktopBudgetRow> get() = rows.filter { !it.isIncome }
    val totalIncomeSpent: Double get() = incomeRows.sumOf { it.spentAmount }
    val totalExpenseSpent: Double get() = expenseRows.sumOf { it.spentAmount }
    val totalExpenseLimit: Double get() = expenseRows.sumOf { it.limitAmount }
    /**
     * Income rows count by spentAmount, not limitAmount; for example, income spent 3000 and
     * expenses spent 2200 give a saving of 800.
     */
    val saving: Double get() = totalIncomeSpent - totalExpenseSpent
}
