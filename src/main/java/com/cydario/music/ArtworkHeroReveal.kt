package com.cydario.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

// 将封面 Hero 进度重置为 0，然后激活 Hero 并隐藏播放详情。
private suspend fun revealArtworkHero(
    artworkHeroProgress: Animatable<Float, AnimationVector1D>,
    artworkHeroActive: MutableState<Boolean>,
    hidePlayerDetailForNowPlaying: MutableState<Boolean>
) {
    // Snap rather than animate, so the hero restarts from 0 before it becomes active.
    artworkHeroProgress.snapTo(0f)
    artworkHeroActive.value = true
    hidePlayerDetailForNowPlaying.value = true
}
