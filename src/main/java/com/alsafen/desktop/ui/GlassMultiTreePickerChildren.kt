package com.alsafen.desktop.ui

/**
 * Gives the children of a parent id, narrowed by the search query.
 */
internal class GlassMultiTreePickerChildren(
    private val byParent: Map<Long, List<TreePickerItem>>,
    private val query: String
) : (Long) -> List<TreePickerItem> {
    override fun invoke(parentId: Long): List<TreePickerItem> {
        return childrenOf(byParent, query, parentId)
    }
}

/** Children of [parentId], only those matching [query] while it is not empty, sorted by name. */
internal fun childrenOf(byParent: Map<Long, List<TreePickerItem>>, query: String, parentId: Long): List<TreePickerItem> =
    (byParent[parentId] ?: emptyList()).filter { c -> query.isEmpty() || c.searchMatches(query) }.sortedBy { it.name }
