/*
 * Starts a drag on one row. It freezes any settle animation that is still running, takes over the
 * settling and dragged ids, and records the entry's current position in displayedQueue as both the
 * live index and the start index. The end action compares those two indexes, and the move action
 * keeps only the live index in step with each swap.
 */
package com.cydario.music.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.cydario.music.data.jam.JamQueueEntry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JamDragStartAction(
    private val scope: CoroutineScope,
    private val entry: JamQueueEntry,
    private val settlingOffset: Animatable<Float, AnimationVector1D>,
    private val settlingEntryId: MutableState<String?>,
    private val draggedEntryId: MutableState<String?>,
    private val displayedQueue: MutableState<List<JamQueueEntry>>,
    private val draggedIndex: MutableIntState,
    private val dragStartIndex: MutableIntState,
    private val dragOffsetY: MutableFloatState,
    private val draggedRowHeightPx: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Snapping to its own current value interrupts an animateTo started by the end action,
            // leaving the offset where it is.
            settlingOffset.snapTo(settlingOffset.value)
        }
        setSettlingEntryId(settlingEntryId, null)
        setDraggedEntryId(draggedEntryId, entry.entryId)
        // indexOfFirst gives -1 if the entry is absent. In that case the move action ignores
        // deltas and the end action sends no move.
        setDraggedIndex(
            draggedIndex,
            getDisplayedQueue(displayedQueue).indexOfFirst { it.entryId == entry.entryId }
        )
        setDragStartIndex(dragStartIndex, getDraggedIndex(draggedIndex))
        setDragOffsetY(dragOffsetY, 0f)
        // While this height is 0, the move action's swap step uses its 58dp floor.
        setDraggedRowHeightPx(draggedRowHeightPx, 0f)
    }
}
