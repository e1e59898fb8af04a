/*
 * Finishes a drag of one queue row. It reads where the drag started and finds the row's current
 * position by key in the visual queue. It then clears the shared drag state and calls onMove only
 * when both positions are valid and differ.
 */
package com.cydario.music.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class QueueDragEndAction(
    private val visualQueue: SnapshotStateList<QueueVisualItem>,
    private val onMove: (Int, Int) -> Unit,
    private val dragStartIndexState: MutableIntState,
    private val item: QueueVisualItem,
    private val draggedKeyState: MutableState<String?>,
    private val dragOffsetYState: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        val originalIndex = dragStartIndexState.intValue
        val targetIndex = visualQueue.indexOfFirst { it.key == item.key }
        draggedKeyState.value = null
        dragOffsetYState.floatValue = 0f
        dragStartIndexState.intValue = -1
        // A start index of -1 means no drag was recorded, and a target of -1 means the key is no
        // longer in the queue.
        if (originalIndex >= 0 && targetIndex >= 0 && originalIndex != targetIndex) {
            onMove(originalIndex, targetIndex)
        }
    }
}
