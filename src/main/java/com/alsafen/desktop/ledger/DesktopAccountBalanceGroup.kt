/*
 * Holds one account-type section of the balances report with its summed total.
 */
package com.alsafen.desktop.ledger

data class DesktopAccountBalanceGroup(
    val type: String,
    val typeName: String,
    val accounts: List<DesktopAccountBalanceRow>,
    val total: Double
)
