/*
 * Ends a DisposableEffect by unregistering the output-device callback from the AudioManager when
 * the effect leaves composition.
 */
package com.cydario.music.ui.screens

import android.media.AudioManager
import androidx.compose.runtime.DisposableEffectResult

class OutputDeviceDisposable(
  private val audioManager: AudioManager,
  private val callback: OutputDeviceCallback,
) : DisposableEffectResult {
  override fun dispose() {
    audioManager.unregisterAudioDeviceCallback(callback)
  }
}
