/*
 * Forecast result for one account; compute fills points from today onward, days + 1 entries.
 */
package com.alsafen.desktop.ledger

data class DesktopForecastState(
    val accountId: Long,
    val accountName: String,
    val currencyCode: String,
    val days: Int,
    val currentBalance: Double,
    val averageDailyChange: Double,
    val points: List<DesktopForecastPoint>,
)
