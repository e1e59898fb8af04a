/*
 * Moves the dragged queue row as the pointer moves. Each delta is added to the shared offset, and
 * the row swaps places with its neighbours in the visual queue as that offset passes half a row.
 * Only the handler whose item key matches the dragged key acts, so the other rows ignore the drag.
 * QueueDragEndAction later compares the start index with the row's final position.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class QueueDragOffsetHandler(
    private val item: QueueVisualItem,
    private val listState: LazyListState,
    private val visualQueue: SnapshotStateList<QueueVisualItem>,
    private val rowPx: Float,
    private val draggedKeyState: MutableState<String?>,
    private val dragOffsetYState: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(delta: Float) {
        if (draggedKeyState.value != item.key) return
        // These are read before any swap so that the scroll request below can restore the same
        // first row and offset.
        val anchorIndex = listState.firstVisibleItemIndex
        val anchorOffset = listState.firstVisibleItemScrollOffset
        dragOffsetYState.floatValue = dragOffsetYState.floatValue + delta
        var index = visualQueue.indexOfFirst { it.key == item.key }
        var queueChanged = false
        // Swap the dragged row with its neighbour each time the offset passes half a row.
        while (dragOffsetYState.floatValue > rowPx / 2f && index < visualQueue.lastIndex) {
            visualQueue.add(index + 1, visualQueue.removeAt(index))
            index += 1
            // Subtracting a full row keeps the offset relative to the new slot, so the row stays
            // under the pointer. For example, with rowPx 100 an offset of 60 becomes -40 after one
            // swap.
            dragOffsetYState.floatValue = dragOffsetYState.floatValue - rowPx
            queueChanged = true
        }
        // The index bounds stop the row at the ends of the queue, where any extra offset is kept.
        while (dragOffsetYState.floatValue < -rowPx / 2f && index > 0) {
            visualQueue.add(index - 1, visualQueue.removeAt(index))
            index -= 1
            dragOffsetYState.floatValue = dragOffsetYState.floatValue + rowPx
            queueChanged = true
        }
        // Keep the viewport where it was before the reorder.
        if (queueChanged) listState.requestScrollToItem(anchorIndex, anchorOffset)
    }
}
