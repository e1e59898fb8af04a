package com.cydario.music.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class NowPlayingLambda98(
  private val index: Int,
  private val flagA: Boolean,
  private val position: Long,
  private val onAction1: () -> Unit,
  private val onAction2: () -> Unit,
  private val onAction3: () -> Unit,
  private val flagB: Boolean,
  private val progress: Float,
  private val modifier: Modifier,
  private val onAction4: () -> Unit,
  private val onValueChange: (Float) -> Unit,
  private val onAction5: () -> Unit,
  private val onAction6: () -> Unit,
  private val value: Any?,
  private val flagC: Boolean,
  private val flagD: Boolean,
  private val flagE: Boolean,
  private val content: @Composable (String) -> Unit,
  private val changed: Int,
  private val changed1: Int,
  private val changed2: Int,
): (Composer, Int) -> Unit {
  override operator fun invoke(composer: Composer, changed: Int) {
    // value is Any? and is passed through as is. The six () -> Unit and five Boolean arguments
    // must keep this order, because a swap would still compile.
    nowPlayingLambda98(index, flagA, position, onAction1, onAction2, onAction3, flagB, progress, modifier, onAction4,
        onValueChange, onAction5, onAction6, value, flagC, flagD, flagE, content, this.changed, this.changed1,
        this.changed2, composer, changed)
  }
}
