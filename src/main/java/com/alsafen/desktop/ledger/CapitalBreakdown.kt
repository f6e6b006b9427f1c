package com.alsafen.desktop.ledger

/** Desglose patrimonial. */
data class CapitalBreakdown(
    val own: Double,
    val external: Double,
    val receivable: Double,
    val payable: Double,
) {
    /** Patrimonio neto = Propio + Por cobrar - Por pagar (externo no es mío). */
    val netWorth: Double get() = own + receivable - payable
}
