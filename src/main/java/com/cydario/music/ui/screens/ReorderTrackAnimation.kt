/*
 * Moves a track to the front of a row's visual order and animates the move by driving a progress
 * value from 0 to 1, then clears the moving markers and releases the reorder lock; grouped
 * snapshot writes let readers see each set of changes at once.
 */
package com.cydario.music.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot
import com.cydario.music.data.model.Track
import kotlinx.coroutines.delay

internal suspend fun reorderTrackAnimation(
    reorderProgress: Animatable<Float, AnimationVector1D>,
    rowState: LazyListState,
    track: Track,
    index: Int,
    movingTrackIdState: MutableState<Long?>,
    movingFromIndexState: MutableState<Int>,
    visualOrderState: MutableState<List<Long>>,
    reorderLockedState: MutableState<Boolean>,
) {
    // Restarts from 0 so a row reading progress begins at the track's old slot.
    reorderProgress.snapTo(0f)
    val scrollIndex = rowState.firstVisibleItemIndex
    val scrollOffset = rowState.firstVisibleItemScrollOffset
    Snapshot.withMutableSnapshot {
        movingTrackIdState.value = track.id
        movingFromIndexState.value = index
        // For example, order [7, 3, 9] with track 9 becomes [9, 7, 3].
        visualOrderState.value = listOf(track.id) + visualOrderState.value.filterNot { it == track.id }
    }
    // Keep the viewport where it was after the track moves to the front.
    rowState.requestScrollToItem(scrollIndex, scrollOffset)
    reorderProgress.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 380,
            easing = CubicBezierEasing(0.20f, 0.75f, 0.22f, 1f),
        ),
    )
    Snapshot.withMutableSnapshot {
        movingTrackIdState.value = null
        movingFromIndexState.value = -1
    }
    delay(80)
    // Only after this can a click start another reorder.
    reorderLockedState.value = false
}
