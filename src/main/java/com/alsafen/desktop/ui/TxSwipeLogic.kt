package com.alsafen.desktop.ui

import kotlin.ranges.coerceIn

/**
 * Pure swipe arithmetic for ledger rows. All values are in pixels.
 *
 * Convention: positive offset reveals the navigate reservoir (dragged right),
 * negative offset reveals the delete reservoir (dragged left).
 */
internal object TxSwipeLogic {
    /** Fraction of the row width dragged to settle exactly on the navigate anchor. */
    const val NAVIGATE_REVEAL_FRACTION = 0.28f

    /** Fraction of the row width dragged to settle exactly on the delete anchor. */
    const val DELETE_REVEAL_FRACTION = 0.42f

    /** Debounce window for navigate requests, in milliseconds. */
    const val NAVIGATE_DEBOUNCE_MS = 1_000L

    /**
     * Width 1000 gives a navigate anchor of 280 and a delete anchor of -420.
     */
    fun navigateAnchor(widthPx: Float): Float = widthPx * NAVIGATE_REVEAL_FRACTION

    /**
     * The minus sign keeps delete on the left (negative) side.
     */
    fun deleteAnchor(widthPx: Float): Float = -widthPx * DELETE_REVEAL_FRACTION

    /**
     * Maps the drag [offsetPx] to the action that should fire on release.
     * The threshold is half of each reveal anchor. Returns NONE for a slightly-dragged
     * or zero-width row, or a NaN offset.
     */
    fun outcome(offsetPx: Float, widthPx: Float): TxSwipeOutcome {
        // Width zero or less gives no usable anchors, so it yields NONE.
        if (widthPx <= 0f || offsetPx.isNaN()) return TxSwipeOutcome.NONE
        return when {
            // Width 1000 fires navigate from 140 and delete from -210. With positive width, at
            // most one branch can hold.
            offsetPx >= navigateAnchor(widthPx) / 2f -> TxSwipeOutcome.NAVIGATE
            offsetPx <= deleteAnchor(widthPx) / 2f -> TxSwipeOutcome.DELETE
            else -> TxSwipeOutcome.NONE
        }
    }

    /** Clamps a raw drag to the range between the delete and navigate anchors. */
    fun clamp(offsetPx: Float, widthPx: Float): Float =
        offsetPx.coerceIn(deleteAnchor(widthPx), navigateAnchor(widthPx))
}
