/*
 * Currency value with its exchange rate to the base currency and a flag marking the base currency.
 */
package com.alsafen.desktop.ledger

data class DesktopCurrency(
    val currencyCode: String,
    val name: String,
    val symbol: String,
    val exchangeRateToBase: Double,
    val isBase: Boolean,
)
