/*
 * Turns vertical drags into a dismiss gesture: the offset builds up in the shared dragY state, and
 * on release the handler either calls onDismiss or resets the offset to 0.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DragDismissGesture(
    private val onDismiss: () -> Unit,
    private val dragY: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onVerticalDrag = { change, dragAmount ->
                val newDragY = (dragY.floatValue + dragAmount).coerceIn(0f, 720f)
                dragY.floatValue = newDragY
                change.consume()
            },
            onDragEnd = {
                // Dismiss once dragged far enough, otherwise snap back.
                if (dragY.floatValue > 110f) onDismiss() else dragY.floatValue = 0f
            },
            onDragCancel = { dragY.floatValue = 0f },
        )
    }
}
