package com.alsafen.desktop.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits for a [LazyListState] to realize [index], scrolls to it, then nudges it a bit
 * lower so the target lands nearer the viewport center.
 */
suspend fun LazyListState.scrollIntoViewCentered(index: Int, animate: Boolean = true) {
    if (index < 0) return

    // Gives up after 2 seconds if the list never holds more than index items, and then skips the
    // scroll entirely.
    val ready = withTimeoutOrNull(2_000L) {
        snapshotFlow { layoutInfo.totalItemsCount }.first { count -> count > index }
    }
    if (ready == null) return

    // Animate only when the target is within ~50 items of the first visible one;
    // snap for distant jumps.
    val alreadyInView = firstVisibleItemIndex
    // The window is inclusive: with first visible item 10, indices -40 through 60 count as nearby.
    val nearby = index in (alreadyInView - 50..alreadyInView + 50)

    if (animate && nearby) {
        animateScrollToItem(index)
    } else {
        scrollToItem(index)
    }

    // Shift the list back so the item lands ~1/3 of the viewport from the top.
    val viewport = layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset
    val bias = ScrollTargets.centerOffsetPx(viewport).toFloat()
    // A 900 px viewport gives a 300 px shift back. The shift is skipped when the first visible
    // item is index 0.
    if (bias > 0f && firstVisibleItemIndex > 0) {
        if (animate) animateScrollBy(-bias) else scrollBy(-bias)
    }
}

/**
 * Like [bringIntoViewRequester], but triggers the relocation itself shortly after
 * [active] becomes true.
 */
fun Modifier.bringIntoViewWhen(active: Boolean): Modifier = composed {
    val requester = remember { BringIntoViewRequester() }
    // Keyed on active, so switching it to false cancels a request still waiting in the delay.
    LaunchedEffect(active) {
        if (active) {
            delay(120) // let the list commit its new scroll position first
            // A failed relocation is dropped instead of failing the effect.
            runCatching { requester.bringIntoView() }
        }
    }
    this.bringIntoViewRequester(requester)
}
