/*
 * Finishes a drag of one jam queue row. If the row ended in a different slot from where it
 * started, it sends the move to the view model. It then resets the drag state it shares with the
 * start and move actions, and springs the row back to rest from where it was released. After a
 * pause, it replaces the local displayed order with the latest remote queue if the two disagree.
 */
package com.cydario.music.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.cydario.music.data.jam.JamQueueEntry
import com.cydario.music.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class JamDragEndAction(
    private val vm: AppViewModel,
    private val entry: JamQueueEntry,
    private val scope: CoroutineScope,
    private val dragOffsetY: MutableFloatState,
    private val draggedIndex: MutableIntState,
    private val dragStartIndex: MutableIntState,
    private val settlingEntryId: MutableState<String?>,
    private val draggedEntryId: MutableState<String?>,
    private val draggedRowHeightPx: MutableFloatState,
    private val settlingOffset: Animatable<Float, AnimationVector1D>,
    private val latestRemoteQueue: State<List<JamQueueEntry>>,
    private val displayedQueue: MutableState<List<JamQueueEntry>>
) : () -> Unit {
    override fun invoke() {
        // The offset is read here, before it is reset to 0f below, so the settle animation can
        // start from the point of release.
        val releasedOffset = getDragOffsetY(dragOffsetY)
        val finalIndex = getDraggedIndex(draggedIndex)
        val originalIndex = getDragStartIndex(dragStartIndex)
        // An index of -1 means no valid drag: it is reset here and is also set by the start action
        // when the entry was missing. Equal indexes mean the row never left its slot, so no move
        // is sent.
        if (finalIndex >= 0 && originalIndex >= 0 && finalIndex != originalIndex) {
            vm.jam.move(entry.entryId, finalIndex)
        }
        // The row is marked as settling before the dragged id is cleared, so it stays tied to
        // settlingOffset while it animates home.
        setSettlingEntryId(settlingEntryId, entry.entryId)
        setDraggedEntryId(draggedEntryId, null)
        setDraggedIndex(draggedIndex, -1)
        setDragStartIndex(dragStartIndex, -1)
        setDragOffsetY(dragOffsetY, 0f)
        setDraggedRowHeightPx(draggedRowHeightPx, 0f)
        scope.launch {
            // The row snaps to the release offset, then springs to zero. For example, a release at
            // 30px animates from 30 down to 0.
            settlingOffset.snapTo(releasedOffset)
            settlingOffset.animateTo(
                targetValue = 0f,
                animationSpec = spring(dampingRatio = 0.72f, stiffness = 460f)
            )
            // The settling id is cleared only if it still names this entry, since a new drag start
            // or another row's release may have replaced it during the animation.
            if (getSettlingEntryId(settlingEntryId) == entry.entryId) {
                setSettlingEntryId(settlingEntryId, null)
            }
            // The locally reordered list stays on screen for 3.5 s before it is checked against
            // the remote queue. Only entry ids are compared, so the local list is replaced only
            // when the order or the set of entries differs.
            delay(3500)
            val latestOrder = getLatestRemoteQueue(latestRemoteQueue).map { it.entryId }
            val displayedOrder = getDisplayedQueue(displayedQueue).map { it.entryId }
            if (displayedOrder != latestOrder) {
                setDisplayedQueue(displayedQueue, getLatestRemoteQueue(latestRemoteQueue))
            }
        }
    }
}
