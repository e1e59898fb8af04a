/*
 * Marks the row whose handle started a drag: stores its key, its visual index at the start of the
 * drag, and resets the offset to zero.
 */
package com.cydario.music.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class QueuePanelDragStartAction(
    private val item: QueueVisualItem,
    private val index: Int,
    private val draggedKey: MutableState<String?>,
    private val dragStartIndex: MutableIntState,
    private val dragOffsetY: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        draggedKey.value = item.key
        dragStartIndex.intValue = index
        dragOffsetY.floatValue = 0f
    }
}
