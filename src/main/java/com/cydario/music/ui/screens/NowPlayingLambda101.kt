package com.cydario.music.ui.screens

import androidx.compose.runtime.Composer
import com.cydario.music.playback.AbLoopState

class NowPlayingLambda101(
  private val enabled: Boolean,
  private val onSetA: () -> Unit,
  private val abLoop: AbLoopState,
  private val onSetB: () -> Unit,
  private val onClear: () -> Unit,
  private val onToggle: () -> Unit,
  private val onDismiss: () -> Unit,
  private val showLoop: Boolean,
  private val compact: Boolean,
  private val changed: Int,
  private val changed1: Int,
): (Composer, Int) -> Unit {
  override operator fun invoke(composer: Composer, changed: Int) {
    // Argument order must match nowPlayingLambda101 exactly: captured flags go before composer,
    // and the invoke parameter changed comes last.
    nowPlayingLambda101(enabled, onSetA, abLoop, onSetB, onClear, onToggle, onDismiss, showLoop, compact, this.changed,
        changed1, composer, changed)
  }
}
