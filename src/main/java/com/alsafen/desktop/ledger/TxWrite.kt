/*
 * Carries one transaction write for a DesktopAccount; only account, amount and type lack defaults.
 */
package com.alsafen.desktop.ledger

/**
 * dateMs reads the clock when each instance is built, unless a value is passed.
 */
data class TxWrite(
    val account: DesktopAccount,
    val amount: Double,
    val type: String,
    val note: String = "",
    val categoryId: Long? = null,
    val categoryName: String = "",
    val payeeId: Long? = null,
    val payeeName: String = "",
    val projectId: Long? = null,
    val projectName: String = "",
    val classificationId: Long? = null,
    val classificationName: String = "",
    val dateMs: Long = System.currentTimeMillis(),
    val chequeNumber: String = "",
    val reconcileStatus: String = "NONE",
    val capitalLabel: String = "OWN",
    val debtDirection: String? = null
)
