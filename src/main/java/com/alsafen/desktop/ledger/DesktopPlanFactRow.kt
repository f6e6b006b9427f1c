/*
 * Immutable row pairing planned and actual amounts for a group of categories over one time range.
 */
package com.alsafen.desktop.ledger

/**
 * budgetId falls back to 0 when not given.
 */
data class DesktopPlanFactRow(
    val categoryName: String,
    val planAmount: Double,
    val factAmount: Double,
    val signedFactAmount: Double,
    val deviation: Double,
    val percent: Float,
    val categoryIds: List<Long>,
    val isIncome: Boolean,
    val fromMs: Long,
    val toMs: Long,
    val budgetId: Long = 0
)
