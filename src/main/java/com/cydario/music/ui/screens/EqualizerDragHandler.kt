/*
 * Turns vertical drags on the equalizer drawer into shared state. The offset grows while dragging,
 * release lets settleEqualizerDrag decide whether to close, and cancel just resets.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class EqualizerDragHandler(
  private val isDragging: MutableState<Boolean>,
  private val dragY: MutableState<Float>,
  private val visible: MutableState<Boolean>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // Each delta is added and clamped to 0..900, so pulling above the start point stays at 0.
    detectVerticalDragGestures(
        onDragStart = {
          isDragging.value = true
        },
        onDragEnd = {
          settleEqualizerDrag(isDragging, dragY, visible)
        },
        onDragCancel = {
          isDragging.value = false
          dragY.value = 0F
        }
    ) { change, delta ->
      dragY.value = (dragY.value + delta).coerceIn(0F, 900F)
      // Consuming stops other pointer handlers from acting on the same movement.
      change.consume()
    }
  }
}

/** Ends a drawer drag: past 120 px down the equalizer closes, otherwise it springs back. */
internal fun settleEqualizerDrag(isDragging: MutableState<Boolean>, dragY: MutableState<Float>, visible: MutableState<Boolean>) {
  isDragging.value = false
  // Example: a 150 px pull closes the drawer and a 100 px pull leaves it open.
  if (dragY.value > 120f) visible.value = false
  dragY.value = 0f
}
