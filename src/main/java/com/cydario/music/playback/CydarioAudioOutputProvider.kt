/*
 * Chooses, per stream, between the native AAudio output and media3's AudioTrack output. Format
 * support and output configs come from the AudioTrack provider, so both paths receive the same
 * OutputConfig. getAudioOutput tries NativeAAudioOutput when the mode asks for it and the config
 * is neither offload nor tunneling, and falls back when the stream is refused. Runtime info is
 * published here only on the fallback path, and listeners and release go to the fallback provider.
 */
package com.cydario.music.playback

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioOutput
import androidx.media3.exoplayer.audio.AudioOutputProvider
import androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider

/**
 * Opens a NativeAAudioOutput for the AAudio/USB modes. Other modes, offload/tunneling configs and
 * streams the device refuses get media3's AudioTrack outputs, whose format decisions are used for
 * both.
 */
@OptIn(UnstableApi::class)
internal class CydarioAudioOutputProvider(
    private val context: Context,
    private val mode: AudioOutputMode,
) : AudioOutputProvider {
    /**
     * Built once for the provider's lifetime; release() frees it.
     */
    private val fallback = AudioTrackAudioOutputProvider.Builder(context).build()

    override fun getFormatSupport(formatConfig: AudioOutputProvider.FormatConfig) =
        fallback.getFormatSupport(formatConfig)

    override fun getOutputConfig(formatConfig: AudioOutputProvider.FormatConfig) =
        fallback.getOutputConfig(formatConfig)

    override fun getAudioOutput(outputConfig: AudioOutputProvider.OutputConfig): AudioOutput {
        // runtimeDisabled is checked for each new stream, so a switch-off applies from the next
        // output on.
        val native = mode.requestsNativeAAudio && NativeAAudioOutput.available &&
            !NativeAAudioOutput.runtimeDisabled && !outputConfig.isOffload && !outputConfig.isTunneling
        if (native) {
            try {
                // On InitializationException control drops to the AudioTrack path below.
                return NativeAAudioOutput(outputConfig, preferredDeviceId(), requestExclusive = true)
            } catch (e: AudioOutputProvider.InitializationException) {
                Log.w("CydarioAudioOutput", "AAudio stream refused, using AudioTrack", e)
            }
        }
        // A mode that asked for AAudio but ends here is labelled as a fallback.
        AudioOutputRuntime.publish(
            AudioOutputRuntimeInfo(
                engine = if (mode.requestsNativeAAudio) "AudioTrack 回退" else "AudioTrack",
                detail = when {
                    mode.requestsNativeAAudio -> "AAudio 不可用，已回退 AudioTrack"
                    outputConfig.isOffload -> "Offload 流已建立"
                    else -> "PCM 流已建立"
                },
                sampleRate = outputConfig.sampleRate,
                encoding = outputConfig.encoding,
            )
        )
        return fallback.getAudioOutput(outputConfig)
    }

    // USB mode binds the first USB output; 0 lets AAudio pick the default device.
    private fun preferredDeviceId(): Int {
        // Only UsbExclusive searches for a device; no AudioManager or no USB output gives 0.
        if (mode != AudioOutputMode.UsbExclusive) return 0
        val audioManager = context.getSystemService(AudioManager::class.java) ?: return 0
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull {
            it.type == AudioDeviceInfo.TYPE_USB_DEVICE || it.type == AudioDeviceInfo.TYPE_USB_HEADSET
        }?.id ?: 0
    }

    override fun addListener(listener: AudioOutputProvider.Listener) = fallback.addListener(listener)

    override fun removeListener(listener: AudioOutputProvider.Listener) = fallback.removeListener(listener)

    override fun release() = fallback.release()
}
