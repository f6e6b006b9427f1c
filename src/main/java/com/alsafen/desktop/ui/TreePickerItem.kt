package com.alsafen.desktop.ui

/**
 * Generic tree-picker row: id, display name, optional parent id and subtitle.
 */
data class TreePickerItem(
    val id: Long,
    val name: String,
    val parentId: Long?,
    val subtitle: String = "",
)
