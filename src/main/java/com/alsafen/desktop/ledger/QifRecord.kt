package com.alsafen.desktop.ledger

/**
 * dateMillis is never 0 and holds local midnight of the parsed date.
 */
data class QifRecord(
    val dateMillis: Long,
    val amount: Double,
    val payee: String?,
    val category: String?,
    val project: String?,
    val classification: String?,
    val memo: String?,
    val chequeNumber: String?,
    val reconcileStatus: String, // "NONE", "CLEARED", "RECONCILED"
    val transferAccount: String?, // from "L[Account Name]"
    val accountName: String? = null, // from !Account header "N" reference
)
