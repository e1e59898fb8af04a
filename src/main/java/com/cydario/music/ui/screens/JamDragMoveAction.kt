/*
 * Handles each vertical drag delta for the row being dragged. It adds the delta to the shared
 * offset. Whenever that offset passes half a swap step, it moves the entry one slot in
 * displayedQueue, updates draggedIndex and subtracts a full step from the offset, so the offset is
 * measured again from the new slot. Scroll position is kept across reorders so the list does not
 * jump under the finger.
 */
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
    private val draggedEntryId: MutableState<String?>,
    private val draggedIndex: MutableIntState,
    private val dragOffsetY: MutableFloatState,
    private val draggedRowHeightPx: MutableFloatState,
    private val displayedQueue: MutableState<List<JamQueueEntry>>
) : (Float) -> Unit {
    override fun invoke(dy: Float) {
        // Deltas are ignored unless this entry is the active drag and the start action found it in
        // the list.
        if (getDraggedEntryId(draggedEntryId) != entry.entryId) return
        val currentDraggedIndex = getDraggedIndex(draggedIndex)
        if (currentDraggedIndex < 0) return
        // These are read before the loops below change the list.
        val viewportAnchor = listState.firstVisibleItemIndex
        val viewportOffset = listState.firstVisibleItemScrollOffset
        setDragOffsetY(dragOffsetY, getDragOffsetY(dragOffsetY) + dy)
        // Adds 6dp of row spacing to the row height. The result is floored at 58dp. For example,
        // at density 2 a 100px row gives 112px, which is raised to 116px, so a swap happens once
        // the offset passes 58px.
        val itemHeight = getDraggedRowHeightPx(draggedRowHeightPx) + with(density) { 6.dp.toPx() }
        val itemSwapStep = itemHeight.coerceAtLeast(with(density) { 58.dp.toPx() })
        var didReorder = false
        // A loop, not a single check, so that a fast drag can cross several slots in one delta.
        // With a 116px step, an offset of 300 goes to 184, then 68, then -48: three swaps, stopped
        // early at the last index.
        while (getDragOffsetY(dragOffsetY) > itemSwapStep / 2f && getDraggedIndex(draggedIndex) < getDisplayedQueue(displayedQueue).lastIndex) {
            // A fresh copy is assigned each time, so the state receives a new list rather than a
            // mutated one.
            val list = getDisplayedQueue(displayedQueue).toMutableList()
            val from = getDraggedIndex(draggedIndex)
            val item = list.removeAt(from)
            list.add(from + 1, item)
            setDisplayedQueue(displayedQueue, list)
            setDraggedIndex(draggedIndex, getDraggedIndex(draggedIndex) + 1)
            setDragOffsetY(dragOffsetY, getDragOffsetY(dragOffsetY) - itemSwapStep)
            didReorder = true
        }
        // This mirrors the downward loop for upward drags, and stops at index 0.
        while (getDragOffsetY(dragOffsetY) < -itemSwapStep / 2f && getDraggedIndex(draggedIndex) > 0) {
            val list = getDisplayedQueue(displayedQueue).toMutableList()
            val from = getDraggedIndex(draggedIndex)
            val item = list.removeAt(from)
            list.add(from - 1, item)
            setDisplayedQueue(displayedQueue, list)
            setDraggedIndex(draggedIndex, getDraggedIndex(draggedIndex) - 1)
            setDragOffsetY(dragOffsetY, getDragOffsetY(dragOffsetY) + itemSwapStep)
            didReorder = true
        }

        if (didReorder) {
            // 並び替え前の表示位置に viewport を固定する。
            listState.requestScrollToItem(viewportAnchor, viewportOffset)
        }
    }
}
