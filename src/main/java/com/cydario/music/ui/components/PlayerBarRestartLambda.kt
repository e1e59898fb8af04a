package com.cydario.music.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.cydario.music.playback.PlaybackUiState

/** Re-runs the player bar with its captured arguments when its scope recomposes. */
class PlayerBarRestartLambda(
    private val state: PlaybackUiState,
    private val onClick: () -> Unit,
    private val onPlayPause: () -> Unit,
    private val onNext: () -> Unit,
    private val onPrevious: () -> Unit,
    private val onSeek: (Float) -> Unit,
    private val size: Float,
    private val modifier: Modifier,
    private val changed: Int,
    private val defaults: Int,
) : (Composer, Int) -> Unit {

    /**
     * Captured arguments go first, then the composer and flags supplied by this call, so each
     * restart passes the same changed and defaults values.
     */
    override fun invoke(composer: Composer, flags: Int) {
        playerBarRestart(
            state, onClick, onPlayPause, onNext, onPrevious, onSeek, size, modifier, changed, defaults,
            composer, flags,
        )
    }
}
