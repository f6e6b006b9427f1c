/*
 * Named target amount with optional account and deadline, archive flag, and sort order.
 */
package com.alsafen.desktop.ledger

data class DesktopGoal(
    val id: Long,
    val name: String,
    val targetAmount: Double,
    val accountId: Long?,
    val deadlineMillis: Long?,
    val isArchived: Boolean,
    val sortOrder: Int = 0,
)
