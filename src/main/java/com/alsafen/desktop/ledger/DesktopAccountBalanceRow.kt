/*
 * Pairs an account with the balance shown for it in the report.
 */
package com.alsafen.desktop.ledger

data class DesktopAccountBalanceRow(
    val account: DesktopAccount,
    val balance: Double
)
