package com.cydario.music

import com.cydario.music.data.model.Track
import com.cydario.music.playback.PlaybackUiState
import kotlinx.coroutines.flow.FlowCollector

// Maps each playback state to its current track.
class MainActivityKtAppRootMap2Collector<T>(collector: FlowCollector<Track?>) : FlowCollector<T> {

    internal val downstream: FlowCollector<Track?> = collector

    override suspend fun emit(value: T) {
        // Values must be PlaybackUiState or the cast throws; a null current track is forwarded as
        // null.
        downstream.emit((value as PlaybackUiState).currentTrack)
    }
}
