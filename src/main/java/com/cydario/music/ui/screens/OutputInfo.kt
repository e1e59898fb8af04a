/*
 * Builds display text for playback screens: the current audio output, written into a Compose
 * state, and a one-line summary of a track's audio properties. The summary keeps only the parts
 * that are known, so a zero sample rate or bitrate, or a null technicalInfo field, drops that
 * part. A blank format falls back to the uppercased file extension. Sample rate 48000 gives "48.0
 * kHz", which is trimmed to "48 kHz", while 44100 stays "44.1 kHz". Bitrate 320000 gives "320
 * kbps".
 */
package com.cydario.music.ui.screens

import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bluetooth
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.Speaker
import androidx.compose.material.icons.rounded.Usb
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import com.cydario.music.data.model.Track
import com.cydario.music.util.AudioTechnicalInfo
import java.util.Locale
import kotlin.math.roundToInt

data class OutputInfo(val name: String, val icon: ImageVector)

/** Sets [output] to the device audio goes to: the last attached external output, else the speaker. */
fun refreshCurrentOutputDevice(audioManager: AudioManager, output: MutableState<OutputInfo>) {
    /**
     * If several external outputs are attached, the later one in the returned list wins. If none
     * is attached, device is null and the speaker is shown.
     */
    val device = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).lastOrNull { it.type in EXTERNAL_OUTPUTS }
    val product = device?.productName?.toString().orEmpty()
    /**
     * The else branch covers both TYPE_BLUETOOTH_A2DP and TYPE_BLE_HEADSET, since only those
     * remain in EXTERNAL_OUTPUTS.
     */
    output.value = when (device?.type) {
        null -> OutputInfo("扬声器", Icons.Rounded.Speaker)
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> OutputInfo("有线耳机", Icons.Rounded.Headphones)
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> OutputInfo(product.ifBlank { "USB 音频" }, Icons.Rounded.Usb)
        else -> OutputInfo(product.ifBlank { "蓝牙" }, Icons.Rounded.Bluetooth)
    }
}

private val EXTERNAL_OUTPUTS = setOf(
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE,
    AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLE_HEADSET,
)

/** Format, sample rate, bit depth, bitrate and channels of [track], for example "FLAC · 44.1 kHz · 24 bit · 2 ch". */
fun audioInfoSummary(track: Track, technicalInfo: AudioTechnicalInfo?): String = listOfNotNull(
    track.format.ifBlank { track.filePath.substringAfterLast('.', "") }.uppercase(Locale.ROOT).ifBlank { null },
    track.sampleRate.takeIf { it > 0 }?.let { String.format(Locale.ROOT, "%.1f kHz", it / 1000f).replace(".0 ", " ") },
    technicalInfo?.bitDepth?.let { "$it bit" },
    track.bitrate.takeIf { it > 0 }?.let { "${it / 1000} kbps" },
    technicalInfo?.channelCount?.let { "$it ch" },
    technicalInfo?.bpm?.let { "${it.roundToInt()} BPM" },
).joinToString(" · ")
