package com.cydario.music.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class NowPlayingLambda86(
  private val flagA: Boolean,
  private val position: Long,
  private val label: String,
  private val onAction: () -> Unit,
  private val flagB: Boolean,
  private val content: @Composable () -> Unit,
  private val changed: Int,
  private val changed1: Int,
): (Composer, Int) -> Unit {
  override operator fun invoke(composer: Composer, changed: Int) {
    // Only changed needs this; changed1 has no clash with the invoke parameter and reads the
    // property directly.
    nowPlayingLambda86(flagA, position, label, onAction, flagB, content, this.changed, changed1, composer, changed)
  }
}
