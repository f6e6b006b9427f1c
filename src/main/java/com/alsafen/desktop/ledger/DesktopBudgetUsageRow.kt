/*
 * One period's planned versus actual amounts, with its bounds, remaining amount, percent and
 * category ids.
 */
package com.alsafen.desktop.ledger

data class DesktopBudgetUsageRow(
    val periodStart: Long,
    val periodEnd: Long,
    val dateLabel: String,
    val planAmount: Double,
    val factAmount: Double,
    val remaining: Double,
    val percent: Float,
    val categoryIds: List<Long>
)
