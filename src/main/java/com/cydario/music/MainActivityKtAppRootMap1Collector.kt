package com.cydario.music

import com.cydario.music.playback.PlaybackUiState
import kotlinx.coroutines.flow.FlowCollector

// Maps each playback state to the id of its current track.
class MainActivityKtAppRootMap1Collector<T>(collector: FlowCollector<Long?>) : FlowCollector<T> {

    internal val downstream: FlowCollector<Long?> = collector

    override suspend fun emit(value: T) {
        // Every emitted value must be a PlaybackUiState; with no current track, null is emitted
        // rather than skipped.
        val currentTrack = (value as PlaybackUiState).currentTrack
        downstream.emit(currentTrack?.id)
    }
}
