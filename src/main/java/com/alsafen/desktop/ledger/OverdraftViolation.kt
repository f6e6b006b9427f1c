/*
 * Pairs an account with the kind of overdraft it needs.
 */
package com.alsafen.desktop.ledger

data class OverdraftViolation(
    val account: DesktopAccount,
    val kind: OverdraftKind,
)
