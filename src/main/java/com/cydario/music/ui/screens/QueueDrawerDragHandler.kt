package com.cydario.music.ui.screens

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Writes drag progress into state the caller owns; only a finished drag reaches settleDrag.
 */
internal class QueueDrawerDragHandler(
    private val isDragging: MutableState<Boolean>,
    private val dragY: MutableState<Float>,
    private val visible: MutableState<Boolean>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // A cancelled drag snaps the offset to 0 and leaves visible as it was. Each move is consumed
    // so enclosing gesture detectors skip it.
    detectVerticalDragGestures(
        onDragStart = { isDragging.value = true },
        onDragEnd = { settleDrag(isDragging, dragY, visible) },
        onDragCancel = {
          isDragging.value = false
          dragY.value = 0.0f
        },
        onVerticalDrag = { `change`, dragAmount ->
          // Drag offset is kept between -72 and 760
          dragY.value = (dragY.value + dragAmount).coerceIn(-72.0f, 760.0f)
          `change`.consume()
        },
    )
  }
}

/**
 * Ends a queue drawer drag as the header's gesture does: past 120 px down it closes (the offset
 * stays where the finger left it), otherwise the offset returns to 0.
 */
internal fun settleDrag(isDragging: MutableState<Boolean>, dragY: MutableState<Float>, visible: MutableState<Boolean>) {
  isDragging.value = false
  if (dragY.value > 120f) closeQueueDrawer(visible) else dragY.value = 0f
}
