package com.alsafen.desktop.ledger

/** Колонка отчёта: подпись + границы периода в миллисекундах. */
data class ReportPeriodColumn(val label: String, val fromMs: Long, val toMs: Long)
