package com.cydario.music.ui.screens

import androidx.compose.runtime.Composer
import com.cydario.music.playback.PlaybackUiState

class NowPlayingLambda0(
  private val state: PlaybackUiState,
  private val position: Long,
  private val onClose: () -> Unit,
  private val expanded: Boolean,
  private val onPrevious: () -> Unit,
  private val onNext: () -> Unit,
  private val onPlayPause: () -> Unit,
  private val onSeek: () -> Unit,
  private val isPlaying: Boolean,
  private val isLoading: Boolean,
  private val changed: Int,
  private val changed1: Int,
): (Composer, Int) -> Unit {
  override operator fun invoke(composer: Composer, changed: Int) {
    // this.changed and changed1 are the captured flags; the trailing changed is the value passed
    // to invoke, which shadows the property inside this method.
    nowPlayingLambda0(state, position, onClose, expanded, onPrevious, onNext, onPlayPause, onSeek, isPlaying, isLoading,
        this.changed, changed1, composer, changed)
  }
}
