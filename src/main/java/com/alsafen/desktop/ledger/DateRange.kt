package com.alsafen.desktop.ledger

import java.time.LocalDate
import java.time.ZoneId

/**
 * Rango de fechas en milisegundos.
 */
data class DateRange(val fromMs: Long, val toMs: Long) {
    companion object {
        /**
         * Resuelve un [period] a un rango de fechas desde hoy ([zone]), delegando a
         * [DesktopReportPeriods.range].
         */
        fun forPeriod(
            period: ReportPeriod,
            zone: ZoneId = ZoneId.systemDefault(),
            firstTransactionDateMs: Long = 0L,
        ): DateRange {
            // Today depends on zone, so near midnight two zones can resolve the same period
            // differently.
            val today = LocalDate.now(zone)
            // When not given, firstTransactionDateMs is 0, the epoch.
            return DesktopReportPeriods.range(period, today, firstTransactionDateMs, zone)
        }
    }
}
