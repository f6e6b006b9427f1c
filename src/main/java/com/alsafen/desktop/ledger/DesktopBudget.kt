/*
 * Immutable budget record whose categoryIds is a single nullable string, with nullable projectId,
 * classificationId and payeeId links.
 */
package com.alsafen.desktop.ledger

data class DesktopBudget(
    val id: Long,
    val categoryIds: String?,
    val projectId: Long?,
    val classificationId: Long? = null,
    val payeeId: Long? = null,
    val limitAmount: Double,
    val periodType: String,
    val startDate: Long,
    val isRecurring: Boolean,
    val budgetType: String
)
