package com.cydario.music.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.cydario.music.data.jam.JamQueueEntry

internal class JamDragMoveAction(
    private val entry: JamQueueEntry,
    private val listState: LazyListState,
    private val density: Density,
    private val draggedEntryIdDelegate: MutableState<String?>,
    private val draggedIndexDelegate: MutableIntState,
    private val dragOffsetYDelegate: MutableFloatState,
    private val draggedRowHeightPxDelegate: MutableFloatState,
    private val displayedQueueDelegate: MutableState<List<JamQueueEntry>>
) : (Float) -> Unit {
    override fun invoke(dy: Float) {
        // Ignores deltas from another row's gesture, or ones arriving after this drag has ended.
        if (getDraggedEntryId(draggedEntryIdDelegate) != entry.entryId) return
        val currentDraggedIndex = getDraggedIndex(draggedIndexDelegate)
        if (currentDraggedIndex < 0) return
        // Read before any reorder so the viewport can be pinned to its pre-swap position.
        val viewportAnchor = listState.firstVisibleItemIndex
        val viewportOffset = listState.firstVisibleItemScrollOffset
        setDragOffsetY(dragOffsetYDelegate, getDragOffsetY(dragOffsetYDelegate) + dy)
        // The drawn row height is 0 until measured, so the 58dp floor below sets the step. At
        // density 2 the step is max(0+12, 116) = 116px, and a swap fires past 58px.
        val itemHeight = getDraggedRowHeightPx(draggedRowHeightPxDelegate) + with(density) { 6.dp.toPx() }
        val itemSwapStep = itemHeight.coerceAtLeast(with(density) { 58.dp.toPx() })
        var didReorder = false
        // Loops so one fast delta can cross several rows. Subtracting a full step keeps the offset
        // relative to the new slot.
        while (getDragOffsetY(dragOffsetYDelegate) > itemSwapStep / 2f && getDraggedIndex(draggedIndexDelegate) < getDisplayedQueue(displayedQueueDelegate).lastIndex) {
            // A fresh list is written back so the state sees a new value.
            val list = getDisplayedQueue(displayedQueueDelegate).toMutableList()
            val from = getDraggedIndex(draggedIndexDelegate)
            val item = list.removeAt(from)
            list.add(from + 1, item)
            setDisplayedQueue(displayedQueueDelegate, list)
            setDraggedIndex(draggedIndexDelegate, getDraggedIndex(draggedIndexDelegate) + 1)
            setDragOffsetY(dragOffsetYDelegate, getDragOffsetY(dragOffsetYDelegate) - itemSwapStep)
            didReorder = true
        }
        while (getDragOffsetY(dragOffsetYDelegate) < -itemSwapStep / 2f && getDraggedIndex(draggedIndexDelegate) > 0) {
            val list = getDisplayedQueue(displayedQueueDelegate).toMutableList()
            val from = getDraggedIndex(draggedIndexDelegate)
            val item = list.removeAt(from)
            list.add(from - 1, item)
            setDisplayedQueue(displayedQueueDelegate, list)
            setDraggedIndex(draggedIndexDelegate, getDraggedIndex(draggedIndexDelegate) - 1)
            setDragOffsetY(dragOffsetYDelegate, getDragOffsetY(dragOffsetYDelegate) + itemSwapStep)
            didReorder = true
        }

        if (didReorder) {
            // 並び替え前の表示位置に viewport を固定する。
            listState.requestScrollToItem(viewportAnchor, viewportOffset)
        }
    }
}
