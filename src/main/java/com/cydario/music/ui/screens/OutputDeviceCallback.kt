/*
 * Keeps the shared output state current by re-reading the whole device state whenever devices are
 * added or removed. The arrays of changed devices are not used.
 */
package com.cydario.music.ui.screens

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.runtime.MutableState

class OutputDeviceCallback(
  private val audioManager: AudioManager,
  private val output: MutableState<OutputInfo>,
) : AudioDeviceCallback() {
  override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
    refreshCurrentOutputDevice(audioManager, output)
  }

  override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
    refreshCurrentOutputDevice(audioManager, output)
  }
}
