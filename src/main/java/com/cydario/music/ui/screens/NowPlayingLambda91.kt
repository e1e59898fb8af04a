package com.cydario.music.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.cydario.music.data.model.Track

class NowPlayingLambda91(
  private val track: Track,
  private val position: Long,
  private val flagA: Boolean,
  private val onAction1: () -> Unit,
  private val onAction2: () -> Unit,
  private val content1: @Composable () -> Unit,
  private val items: List<com.cydario.music.util.StructureItem>,
  private val content2: @Composable () -> Unit,
  private val content3: @Composable () -> Unit,
  private val flagB: Boolean,
  private val changed: Int,
  private val changed1: Int,
): (Composer, Int) -> Unit {
  override operator fun invoke(composer: Composer, changed: Int) {
    // A swap of content1, content2 and content3 would still compile, so the order must follow
    // nowPlayingLambda91.
    nowPlayingLambda91(track, position, flagA, onAction1, onAction2, content1, items, content2, content3, flagB,
        this.changed, this.changed1, composer, changed)
  }
}
