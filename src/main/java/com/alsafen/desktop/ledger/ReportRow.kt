package com.alsafen.desktop.ledger

/**
 * Строка отчёта. isTotal помечает итоговую строку, [drillKey] — необязательный ключ
 * для перехода к деталям.
 */
data class ReportRow(
    val label: String,
    val amount: Double,
    val currency: String,
    val isTotal: Boolean = false,
    val drillKey: String? = null
)
