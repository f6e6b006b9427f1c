package com.alsafen.desktop.ui

/**
 * Pure helpers for positioning a scrollable on a target item.
 */
object ScrollTargets {

    /**
     * Returns the [androidx.compose.foundation.lazy.LazyListState]-style index of
     * [targetId] in the list.
     *
     * - [showNoPayeeRow] adds a leading slot (the "(No payee)" row).
     * - [ids] is the payee list in display order.
     *
     * Returns `-1` when the target isn't in [ids].
     */
    fun payeeListIndex(
        showNoPayeeRow: Boolean,
        ids: List<Long>,
        targetId: Long,
    ): Int {
        // With duplicate ids, the first occurrence wins.
        val i = ids.indexOf(targetId)
        if (i < 0) return -1
        // For ids [7, 9] and target 9, this gives 2 with the leading row and 1 without it.
        return i + if (showNoPayeeRow) 1 else 0
    }

    /** Vertical offset (px) of a third of the viewport, never negative. */
    fun centerOffsetPx(viewportPx: Int): Int = (viewportPx / 3).coerceAtLeast(0)
}
