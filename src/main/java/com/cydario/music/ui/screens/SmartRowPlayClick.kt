/*
 * Handles a play click on a row: playback starts with the shown list and index, and, when enabled,
 * the clicked track is also animated to the front on the given scope. A shared lock lets only one
 * reorder run at a time.
 */
package com.cydario.music.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.cydario.music.data.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SmartRowPlayClick(
    private val onPlay: (List<Track>, Int) -> Unit,
    private val shownTracks: List<Track>,
    private val index: Int,
    private val reordersOnPlay: Boolean,
    private val scope: CoroutineScope,
    private val reorderLockedState: MutableState<Boolean>,
    private val reorderProgress: Animatable<Float, AnimationVector1D>,
    private val rowState: LazyListState,
    private val track: Track,
    private val movingTrackIdState: MutableState<Long?>,
    private val movingFromIndexState: MutableState<Int>,
    private val visualOrderState: MutableState<List<Long>>,
) : () -> Unit {
    override fun invoke() {
        // Playback starts whether or not a reorder follows.
        onPlay(shownTracks, index)
        // Index 0 is already first, so nothing moves.
        if (reordersOnPlay && index > 0 && !reorderLockedState.value) {
            // Set before launching so a quick second click sees the lock; reorderTrackAnimation
            // clears it when it finishes.
            reorderLockedState.value = true
            scope.launch {
                reorderTrackAnimation(
                    reorderProgress = reorderProgress,
                    rowState = rowState,
                    track = track,
                    index = index,
                    movingTrackIdState = movingTrackIdState,
                    movingFromIndexState = movingFromIndexState,
                    visualOrderState = visualOrderState,
                    reorderLockedState = reorderLockedState,
                )
            }
        }
    }
}
