package com.alsafen.desktop.ledger

/** One capital point — period-end balance + its raw period range (drill key). */
data class DesktopCapitalChangeRow(
    val label: String,
    val capital: Double,
    val fromMs: Long,
    val toMs: Long,
    /** The first point — capital just before the range (the baseline), not a periodic value. */
    val isStart: Boolean = false
)
