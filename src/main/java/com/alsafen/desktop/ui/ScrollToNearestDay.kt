package com.alsafen.desktop.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * Animates the ledger to the first item of the day that [dayStartNearest] picks for [targetMillis],
 * if that day is listed in [dateToFirstIndex].
 */
internal suspend fun scrollToNearestDay(
    targetMillis: Long,
    daysWithTransactions: List<Long>,
    dateToFirstIndex: Map<Long, Int>,
    listState: LazyListState,
) {
    val target = dayStartNearest(targetMillis, daysWithTransactions)
    // If the chosen day has no first index, nothing scrolls.
    dateToFirstIndex[target]?.let { listState.animateScrollToItem(it) }
}
