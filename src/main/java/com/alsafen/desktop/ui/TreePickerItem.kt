package com.alsafen.desktop.ui

import com.alsafen.refsearch.ReferenceSearch

/**
 * Generic tree-picker row: id, display name, optional parent id and subtitle. [categoryType]
 * (INCOME / EXPENSE) is set for categories, so the pickers can filter them by type.
 */
data class TreePickerItem(
    val id: Long,
    val name: String,
    val parentId: Long?,
    val categoryType: String? = null,
    val subtitle: String = "",
)

/** True when the query is blank or the name or subtitle contains it. */
fun TreePickerItem.searchMatches(q: String): Boolean = ReferenceSearch.matchesAny(listOf(name, subtitle), q)
