/*
 * Immutable book record of id and name, with updatedAt defaulting to zero.
 */
package com.alsafen.desktop.ledger

data class DesktopBookInfo(
    val id: String,
    val name: String,
    val updatedAt: Long = 0L
)
