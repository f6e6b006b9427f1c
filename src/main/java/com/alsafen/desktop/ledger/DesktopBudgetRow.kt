/*
 * Holds one budget's limit, spending, percent and category ids for display.
 */
package com.alsafen.desktop.ledger

data class DesktopBudgetRow(
    val budgetId: Long,
    val name: String,
    val limitAmount: Double,
    val spentAmount: Double,
    val percent: Float,
    val isIncome: Boolean,
    val categoryIds: List<Long>
) {
    /**
     * Goes negative once spending exceeds the limit.
     */
    val remaining: Double
        get() = limitAmount - spentAmount
}
