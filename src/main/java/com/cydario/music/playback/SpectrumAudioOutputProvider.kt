/*
 * Media3 asks this provider for outputs; each one comes back wrapped so its written PCM is tapped.
 * Every other call is forwarded unchanged, so format support and output configuration stay the
 * same as the delegate's.
 */
package com.cydario.music.playback

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioOutput
import androidx.media3.exoplayer.audio.AudioOutputProvider

/**
 * Wraps every AudioOutput of the delegate provider so the PCM written to it is fed to the
 * spectrum analysis and the output clock.
 */
@OptIn(UnstableApi::class)
internal class SpectrumAudioOutputProvider(
    private val delegate: AudioOutputProvider,
    private val outputClock: SpectrumOutputClock,
    private val onSpectrum: (FloatArray, Long) -> Unit,
    private val onReset: () -> Unit,
    private val playbackPositionUs: () -> Long
) : AudioOutputProvider {
    override fun addListener(listener: AudioOutputProvider.Listener) {
        delegate.addListener(listener)
    }

    override fun getFormatSupport(formatConfig: AudioOutputProvider.FormatConfig): AudioOutputProvider.FormatSupport {
        return delegate.getFormatSupport(formatConfig)
    }

    /**
     * Each call wraps a newly obtained delegate output, and all wrappers share this provider's
     * clock and callbacks.
     */
    override fun getAudioOutput(outputConfig: AudioOutputProvider.OutputConfig): AudioOutput = SpectrumAudioOutput(
        delegate = delegate.getAudioOutput(outputConfig),
        outputConfig = outputConfig,
        outputClock = outputClock,
        onSpectrum = onSpectrum,
        onReset = onReset,
        playbackPositionUs = playbackPositionUs
    )

    override fun getOutputConfig(formatConfig: AudioOutputProvider.FormatConfig): AudioOutputProvider.OutputConfig {
        return delegate.getOutputConfig(formatConfig)
    }

    /**
     * Only the delegate is released here; each wrapped output releases its own worker and clock
     * token.
     */
    override fun release() {
        delegate.release()
    }

    override fun removeListener(listener: AudioOutputProvider.Listener) {
        delegate.removeListener(listener)
    }
}
