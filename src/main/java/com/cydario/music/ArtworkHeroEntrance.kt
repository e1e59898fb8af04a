package com.cydario.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

/** Resets the artwork hero progress and bounds, then activates the hero and shows the now-playing screen. */
internal suspend fun runArtworkHeroEntrance(
    artworkHeroProgress: Animatable<Float, AnimationVector1D>,
    playerArtworkBounds: MutableState<Rect?>,
    artworkHeroActive: MutableState<Boolean>,
    showNowPlaying: MutableState<Boolean>,
) {
    // Progress and old bounds are reset before the flags flip, so the hero never starts
    // mid-animation or from stale artwork bounds.
    artworkHeroProgress.snapTo(0f)
    playerArtworkBounds.value = null
    artworkHeroActive.value = true
    showNowPlaying.value = true
}
