package com.alsafen.desktop.ledger

/** Why overdraft is required (if ever). */
enum class OverdraftKind {
    NONE,
    INSUFFICIENT_FUNDS,
    NEGATIVE_RUNNING_BALANCE,
}
