package com.cydario.music.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.cydario.music.ui.AppViewModel

class NowPlayingLambda21(
  private val model: AppViewModel,
  private val leading: @Composable () -> Unit,
  private val trailing: @Composable () -> Unit,
  private val onSelect: (Int) -> Unit,
  private val expanded: Boolean,
  private val onMove: (UiQueueItem) -> Unit,
  private val changed: Int,
): (Composer, Int) -> Unit {
  override operator fun invoke(composer: Composer, changed: Int) {
    // The property is passed as this.changed because the invoke parameter of the same name shadows
    // it here.
    nowPlayingLambda21(model, leading, trailing, onSelect, expanded, onMove, this.changed, composer, changed)
  }
}
