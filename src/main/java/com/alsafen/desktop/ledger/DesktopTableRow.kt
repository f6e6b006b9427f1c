package com.alsafen.desktop.ledger

/**
 * Row model for the detailed analytics table.
 *
 * [values] holds the row's column values; [total] is the row total where one is set.
 */
data class DesktopTableRow(
    val label: String,
    val level: Int,
    val kind: DesktopTableRowKind,
    val values: List<Double?>,
    val total: Double?,
    val drillKey: String? = null,
    val includeChildren: Boolean = false,
    val isHeader: Boolean = false,
    val isTotal: Boolean = false,
    val currency: String? = null,
    /** Transaction ids contributing to this row. */
    val txIds: Set<Long> = emptySet(),
)
