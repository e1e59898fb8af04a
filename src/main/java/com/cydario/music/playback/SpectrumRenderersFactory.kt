package com.cydario.music.playback

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

internal class SpectrumRenderersFactory(
    context: Context,
    private val mode: AudioOutputMode,
    private val outputClock: SpectrumOutputClock,
    private val timeline: SpectrumTimeline,
    private val analyzer: AutoMixAnalyzer?,
    private val onOutputReset: () -> Unit
) : DefaultRenderersFactory(context) {
    /**
     * Every player built by this factory sends its audio through the spectrum wrapper, and the
     * caller's float-output and playback-params flags are kept.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean
    ): AudioSink {
        val builder = DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
        // The provider opens native AAudio only when the mode requests it, else media3's AudioTrack
        // outputs, and publishes which one it opened.
        val base = CydarioAudioOutputProvider(context, mode)
        // Every rendered block is fed to the spectrum timeline and, if present, to the auto-mix analyzer.
        builder.setAudioOutputProvider(SpectrumAudioOutputProvider(
            base,
            outputClock,
            { values, presentationTimeUs -> timeline.offer(values, presentationTimeUs); analyzer?.offer(values, presentationTimeUs) },
            { onOutputReset() },
            outputClock::presentationTimeUs
        ))
        return builder.build()
    }
}
