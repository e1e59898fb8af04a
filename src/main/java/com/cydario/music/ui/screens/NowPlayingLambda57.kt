package com.cydario.music.ui.screens

import androidx.compose.runtime.Composer
import com.cydario.music.data.model.Track
import com.cydario.music.util.AudioTechnicalInfo

/**
 * Three captured flag words travel with the twenty-two arguments, and all are forwarded unchanged.
 */
class NowPlayingLambda57(
  private val track: Track,
  private val techInfo: AudioTechnicalInfo,
  private val position: Long,
  private val onAction1: () -> Unit,
  private val onAction2: () -> Unit,
  private val onAction3: () -> Unit,
  private val title: String,
  private val onAction4: () -> Unit,
  private val onAction5: () -> Unit,
  private val flagA: Boolean,
  private val flagB: Boolean,
  private val flagC: Boolean,
  private val flagD: Boolean,
  private val onAction6: () -> Unit,
  private val subtitle: String,
  private val onAction7: () -> Unit,
  private val count: Int,
  private val onAction8: () -> Unit,
  private val onAction9: () -> Unit,
  private val onAction10: () -> Unit,
  private val onAction11: () -> Unit,
  private val onAction12: () -> Unit,
  private val changed: Int,
  private val changed1: Int,
  private val changed2: Int,
): (Composer, Int) -> Unit {
  override operator fun invoke(composer: Composer, changed: Int) {
    // This call is positional, and a swap of two () -> Unit or Boolean arguments would still
    // compile, so keep the order identical to nowPlayingLambda57.
    nowPlayingLambda57(track, techInfo, position, onAction1, onAction2, onAction3, title, onAction4, onAction5, flagA,
        flagB, flagC, flagD, onAction6, subtitle, onAction7, count, onAction8, onAction9, onAction10, onAction11,
        onAction12, this.changed, this.changed1, this.changed2, composer, changed)
  }
}
