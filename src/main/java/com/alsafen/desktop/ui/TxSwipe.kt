/*
 * Wraps one transaction row in a horizontal swipe gesture that slides the row by an animated
 * offset and shows a colored marker behind it. Drag events write clamped positions into the
 * Animatable. On release, TxSwipeLogic decides between navigating, deleting or snapping back.
 * Navigation is throttled by a one-second cooldown, while a deleted row stays at its anchor until
 * holdDeleteWhile turns false. The row width measured by onSizeChanged feeds every clamp and
 * anchor computation.
 */
package com.alsafen.desktop.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.accentRed

import kotlin.math.roundToInt

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Defaults to null, so any reader gets null unless an ancestor provides a TxSwipeActions value.
 */
val LocalTxSwipeActions = compositionLocalOf<TxSwipeActions?> { null }

/**
 * Оборачивает [content] одной транзакции: вправо — переход ([onNavigate]), влево — удаление ([onDelete]).
 * Когда [enabled]=false — без жестов. [swipeKey] пересоздаёт Animatable на смену транзакции.
 */
@Composable
fun TxSwipeBox(
  enabled: Boolean,
  swipeKey: Any,
  onNavigate: () -> Unit,
  onDelete: () -> Unit,
  /** Пока true — слайд после удаления не возвращается на место. */
  holdDeleteWhile: () -> Boolean,
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
) {
  // Stays 0 until the first layout pass reports the row width, so a gesture started before then
  // passes 0 as the width to TxSwipeLogic.
  var widthPx by remember { mutableFloatStateOf(0f) }
  // Keyed on swipeKey so that a new transaction starts from offset 0 instead of inheriting the
  // previous row's slide.
  val offset = remember(swipeKey) { Animatable(0f) }
  val scope = rememberCoroutineScope()

  // Кулдаун 1 с между переходами.
  var lastNavigateAt by remember(swipeKey) { mutableStateOf(0L) }
  // The gesture coroutine is keyed only on swipeKey and outlives recompositions, so these wrappers
  // let it call the latest lambdas without restarting pointerInput.
  val freshOnNavigate by rememberUpdatedState(onNavigate)
  val freshOnDelete by rememberUpdatedState(onDelete)
  val freshHold by rememberUpdatedState(holdDeleteWhile)

  val shape = RoundedCornerShape(12.dp)

  Box(modifier.fillMaxWidth().onSizeChanged { widthPx = it.width.toFloat() }, contentAlignment = Alignment.TopStart) {
    // Фон-маркер: зелёный — переход, красный — удаление.
    val off = offset.value
    // The 2px dead zone keeps the marker hidden while the offset rests at or near zero.
    if (off > 2f) {
      Box(Modifier.matchParentSize().background(accentGreen.copy(alpha = 0.6f), shape).padding(horizontal = 20.dp), contentAlignment = Alignment.CenterStart) {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = DesktopStrings.t("Перейти", "Go to"), tint = Color.White)
      }
    } else if (off < -2f) {
      Box(Modifier.matchParentSize().background(accentRed.copy(alpha = 0.6f), shape).padding(horizontal = 20.dp), contentAlignment = Alignment.CenterEnd) {
        Icon(Icons.Default.Delete, contentDescription = DesktopStrings.delete(), tint = Color.White)
      }
    }

    val drag = if (!enabled) {
      Modifier
    } else {
      Modifier.pointerInput(swipeKey) {
        awaitEachGesture {
          // requireUnconsumed = false lets a press already consumed by the content still begin a
          // swipe.
          val down = awaitFirstDown(requireUnconsumed = false)
          // Только основная кнопка мыши.
          if (!currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
          var startedWith = 0f
          // The overshoot past touch slop is kept so the first snap includes it and the row does
          // not lag behind the pointer.
          val change = awaitHorizontalTouchSlopOrCancellation(down.id) { c, over ->
            c.consume(); startedWith = over
          } ?: return@awaitEachGesture
          // Width is read once per gesture, so a resize during a drag does not affect the clamp or
          // anchors until the next gesture.
          val w = widthPx
          scope.launch { offset.snapTo(TxSwipeLogic.clamp(offset.value + startedWith, w)) }
          horizontalDrag(change.id) { c ->
            val dx = c.positionChange().x
            c.consume()
            // Each pointer move launches its own snap, which adds the delta to the current value
            // and then clamps it.
            scope.launch { offset.snapTo(TxSwipeLogic.clamp(offset.value + dx, w)) }
          }
          // По отпусканию: дошёл до порога — анимируем до якоря, иначе — назад.
          scope.launch {
            when (TxSwipeLogic.outcome(offset.value, w)) {
              TxSwipeOutcome.NAVIGATE -> {
                offset.animateTo(TxSwipeLogic.navigateAnchor(w), tween(120))
                val now = System.currentTimeMillis()
                // With lastNavigateAt at 5000 ms, a release at 5800 ms gives 800, which is not
                // over 1000, so the slide still animates but onNavigate is skipped. The initial 0
                // lets the first swipe pass.
                if (now - lastNavigateAt > 1000L) {
                  lastNavigateAt = now
                  freshOnNavigate()
                }
                offset.animateTo(0f, tween(200))
              }
              TxSwipeOutcome.DELETE -> {
                offset.animateTo(TxSwipeLogic.deleteAnchor(w), tween(120))
                freshOnDelete()
                // The 150 ms pause comes after onDelete and before the shared pending-delete id is
                // cleared.
                delay(150)
                TxSwipeRequests.pendingDeleteTxId = null
                // Ждём, пока holdDeleteWhile не станет false, затем возвращаем слайд.
                snapshotFlow { freshHold() }.first { !it }
                offset.animateTo(0f, tween(200))
              }
              TxSwipeOutcome.NONE -> offset.animateTo(0f, tween(150))
            }
          }
        }
      }
    }

    // The lambda form of offset reads offset.value during placement.
    Box(
      Modifier
        .fillMaxWidth()
        .offset { IntOffset(offset.value.roundToInt(), 0) }
        .then(drag),
      contentAlignment = Alignment.TopStart,
    ) { content() }
  }
}
