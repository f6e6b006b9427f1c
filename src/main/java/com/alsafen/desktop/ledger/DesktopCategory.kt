/*
 * Holds one category record with an id, a name, an optional parent id and a type string.
 */
package com.alsafen.desktop.ledger

data class DesktopCategory(
    val id: Long,
    val name: String,
    val parentId: Long?,
    val type: String
)
