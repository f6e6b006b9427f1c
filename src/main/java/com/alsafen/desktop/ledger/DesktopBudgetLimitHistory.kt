/*
 * Records a limit amount that applies to the budget named by budgetId from fromDate onward.
 */
package com.alsafen.desktop.ledger

data class DesktopBudgetLimitHistory(
    val id: Long,
    val budgetId: Long,
    val fromDate: Long,
    val amount: Double
)
