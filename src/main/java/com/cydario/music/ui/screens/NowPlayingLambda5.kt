package com.cydario.music.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.cydario.music.data.model.Track

/**
 * Holds every argument of nowPlayingLambda5 so it can be called again with the same values and a
 * new composer.
 */
class NowPlayingLambda5(
  private val track: Track,
  private val position: Long,
  private val isActive: Boolean,
  private val header: @Composable () -> Unit,
  private val items: List<AnalysisItem>,
  private val trailing: @Composable () -> Unit,
  private val content: @Composable () -> Unit,
  private val changed: Int,
): (Composer, Int) -> Unit {
  override operator fun invoke(composer: Composer, changed: Int) {
    nowPlayingLambda5(track, position, isActive, header, items, trailing, content, this.changed, composer, changed)
  }
}
