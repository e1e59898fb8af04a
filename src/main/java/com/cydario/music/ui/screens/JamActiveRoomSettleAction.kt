/*
 * Ends a queue drag on release. It marks the released entry as settling, resets every drag field,
 * and replaces the displayed queue with the latest remote queue. Then, in a coroutine, it springs
 * the row's offset from where it was let go back to zero.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Clears the drag state and springs the released row back from its drop offset.
private class JamActiveRoomSettleAction(
    private val entry: JamQueueEntry,
    private val scope: CoroutineScope,
    private val dragOffsetY: MutableFloatState,
    private val settlingEntryId: MutableState<String?>,
    private val draggedEntryId: MutableState<String?>,
    private val draggedIndex: MutableIntState,
    private val dragStartIndex: MutableIntState,
    private val draggedRowHeightPx: MutableFloatState,
    private val latestRemoteQueue: State<List<JamQueueEntry>>,
    private val displayedQueue: MutableState<List<JamQueueEntry>>,
    private val settlingOffset: Animatable<Float, AnimationVector1D>,
) : () -> Unit {
    override fun invoke() {
        // Captured before dragOffsetY is zeroed below, so the animation starts where the finger
        // let go.
        val releaseOffset = dragOffsetY.floatValue
        settlingEntryId.value = entry.entryId
        draggedEntryId.value = null
        draggedIndex.intValue = -1
        dragStartIndex.intValue = -1
        dragOffsetY.floatValue = 0f
        draggedRowHeightPx.floatValue = 0f
        // Drops the locally reordered list in favour of whatever the remote queue holds now.
        displayedQueue.value = latestRemoteQueue.value
        scope.launch {
            // Starts from the release offset. For example, -120f springs to 0f with a slight
            // overshoot, since the damping ratio 0.72 is below 1.
            settlingOffset.snapTo(releaseOffset)
            settlingOffset.animateTo(
                targetValue = 0f,
                animationSpec = spring(
                    dampingRatio = 0.72f,
                    stiffness = 460f,
                ),
            )
            // Another row may have started settling during the animation, so the marker is cleared
            // only if it still names this entry.
            if (settlingEntryId.value == entry.entryId) {
                settlingEntryId.value = null
            }
        }
    }
}
