/*
 * Turns vertical drags into queue drawer state: each move adds to the shared offset, clamps it to
 * -72..760 and consumes the event, and release hands off to settleDrag, which closes the drawer
 * past 120 px or snaps back.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class QueueDrawerDragHandlerAlt(
    private val isDragging: MutableState<Boolean>,
    private val dragY: MutableState<Float>,
    private val visible: MutableState<Boolean>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // Cancel skips settleDrag, so an offset of 300 still returns to 0 rather than closing.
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
