/*
 * Pairs a currency's code and symbol with its total in that currency and its total in the base
 * currency.
 */
package com.alsafen.desktop.ledger

data class CurrencyBalance(
    val currencyCode: String,
    val symbol: String,
    val total: Double,
    val totalInBase: Double,
)
