package com.alsafen.desktop.ledger

/**
 * Total and average rows span the whole report range.
 */
data class DesktopIncomeExpenseRow(
    val label: String,
    val fromMs: Long,
    val toMs: Long,
    val income: Double,
    val expense: Double,
    val net: Double,
    /** Delta against the previous period (null if not comparing). */
    val delta: Double? = null,
    val isTotal: Boolean = false,
    val isAverage: Boolean = false,
)
