package com.alsafen.desktop.ui

/**
 * Pure subtree id sets and selection math for id trees.
 */
object TreeSubtreeSelection {

    // ── Subtree enumeration ───────────────────────────────────────────

    fun <T> subtreeIds(
        node: T,
        id: (T) -> Long,
        children: (T) -> List<T>,
    ): Set<Long> = buildSet {
        // Children are not checked for already visited ids, so a cycle recurses until the stack
        // overflows.
        fun walk(n: T) {
            add(id(n))
            for (child in children(n)) walk(child)
        }
        walk(node)
    }

    /** Subtree ids using a children-of lookup keyed by parent id. */
    fun subtreeIdsFromParentMap(
        rootId: Long,
        childrenOf: (Long) -> List<Long>,
    ): Set<Long> = buildSet {
        fun walk(id: Long) {
            add(id)
            for (childId in childrenOf(id)) walk(childId)
        }
        walk(rootId)
    }

    // ── Selection state ──────────────────────────────────────────────

    fun isSubtreeSelected(selectedIds: Set<Long>, subtreeIds: Set<Long>): Boolean =
        subtreeIds.isNotEmpty() && selectedIds.containsAll(subtreeIds)

    /**
     * A partly selected subtree is completed first. For example, with {1,2} selected and subtree
     * {2,3}, the result is {1,2,3}, and toggling again gives {1}.
     */
    fun toggleSubtree(selectedIds: Set<Long>, subtreeIds: Set<Long>): Set<Long> =
        if (isSubtreeSelected(selectedIds, subtreeIds)) {
            selectedIds - subtreeIds
        } else {
            selectedIds + subtreeIds
        }
}
