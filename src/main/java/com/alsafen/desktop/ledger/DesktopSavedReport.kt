package com.alsafen.desktop.ledger

/**
 * «Сохранённые отчёты» — пресеты конфигурации (название + заметка + настройки отчёта).
 */
data class DesktopSavedReport(
    val id: String,
    val name: String,
    val reportType: String,
    val note: String = "",
    val settings: DesktopReportSettings? = null,
)
