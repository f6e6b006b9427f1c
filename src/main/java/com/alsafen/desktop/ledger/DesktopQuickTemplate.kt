/*
 * Holds one quick template as an immutable value: an amount and a type string, plus optional links
 * to accounts, category, payee, project and classification. Every field after type has a default,
 * so id, name, amount and type are enough to build one.
 */
package com.alsafen.desktop.ledger

data class DesktopQuickTemplate(
    val id: Long,
    val name: String,
    val amount: Double,
    val type: String,
    val accountId: Long = 0,
    val toAccountId: Long? = null,
    val targetAmount: Double? = null,
    val categoryId: Long? = null,
    val categoryName: String = "",
    val payeeId: Long? = null,
    val payeeName: String = "",
    val projectId: Long? = null,
    val projectName: String = "",
    val classificationId: Long? = null,
    val classificationName: String = "",
    val note: String = "",
    val sortOrder: Int = 0,
    val capitalLabel: String = "OWN",
    val debtDirection: String? = null,
    val splitPartsJson: String? = null,
)
