/*
 * Immutable value row holding an id, a name and an optional parent id.
 */
package com.alsafen.desktop.ledger

data class DesktopClassification(
    val id: Long,
    val name: String,
    val parentId: Long?,
)
