/*
 * One forecast day: its date and projected display balance.
 */
package com.alsafen.desktop.ledger

import java.time.LocalDate

data class DesktopForecastPoint(
    val date: LocalDate,
    val balance: Double,
)
