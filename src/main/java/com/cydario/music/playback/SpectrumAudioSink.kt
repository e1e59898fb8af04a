/*
 * Wraps a Media3 AudioSink and passes every call on to it. handleBuffer additionally sends the PCM
 * of each buffer to a PcmAnalysisDispatcher that feeds the analyzer. The sink remembers the
 * current buffer object, its start position and time, and how far into it analysis has reached, so
 * that retried partial writes are not analyzed twice. configure, flush and reset clear that state,
 * the dispatcher and the timeline before the delegate acts. release shuts the dispatcher down.
 */
package com.cydario.music.playback

import androidx.media3.common.AudioAttributes
import androidx.media3.common.AuxEffectInfo
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.audio.AudioSink
import java.nio.ByteBuffer
import kotlin.math.max

class SpectrumAudioSink(
    private val delegate: AudioSink,
    private val analyzer: PcmSpectrumAnalyzer,
    private val onTimelineReset: () -> Unit = {}
) : AudioSink {
    private val analysisDispatcher = PcmAnalysisDispatcher(analyzer)
    private var activeBuffer: ByteBuffer? = null
    private var activeBufferStartPosition = 0
    private var activeBufferPresentationTimeUs = C.TIME_UNSET
    // A byte position in activeBuffer; bytes before it have already been submitted for analysis.
    private var activeAnalyzedUntilPosition = 0
    private var bytesPerFrame = 0
    // This default holds only until configure sets the rate from the input format.
    private var sampleRate = 44_100

    override fun setListener(listener: AudioSink.Listener) {
        delegate.setListener(listener)
    }

    override fun getFormatSupport(format: Format): Int {
        return delegate.getFormatSupport(format)
    }

    override fun supportsFormat(format: Format): Boolean {
        return delegate.supportsFormat(format)
    }

    // Tap state and the timeline are cleared before the delegate is reconfigured, so queued
    // analysis from the old format is dropped.
    override fun configure(inputFormat: Format, specifiedBufferSize: Int, outputChannels: IntArray?) {
        sampleRate = inputFormat.sampleRate.takeIf { sampleRate -> sampleRate > 0 } ?: 44_100
        // Non-PCM encodings give 0, which turns off analysis in handleBuffer.
        bytesPerFrame = bytesPerPcmSample(inputFormat.pcmEncoding) * inputFormat.channelCount.coerceAtLeast(1)
        clearActiveBuffer()
        analysisDispatcher.clear()
        onTimelineReset()
        // The analyzer gets the raw format values, including a sample rate of zero or less that
        // the local default above would replace.
        analyzer.configure(inputFormat.sampleRate, inputFormat.channelCount, inputFormat.pcmEncoding)
        delegate.configure(inputFormat, specifiedBufferSize, outputChannels)
    }

    override fun getCurrentPositionUs(sourceEnded: Boolean): Long {
        return delegate.getCurrentPositionUs(sourceEnded)
    }

    override fun handleBuffer(buffer: ByteBuffer, presentationTimeUs: Long, encodedAccessUnitCount: Int): Boolean {
        // A new buffer object or a new time for the same object restarts tracking from its current
        // position.
        if (
            activeBuffer !== buffer ||
            activeBufferPresentationTimeUs != presentationTimeUs
        ) {
            activeBuffer = buffer
            activeBufferStartPosition = buffer.position()
            activeBufferPresentationTimeUs = presentationTimeUs
            activeAnalyzedUntilPosition = buffer.position()
        }
        val acceptedStartPosition = buffer.position()
        val source = buffer.duplicate()
        val handled = delegate.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount)
        // Taking the larger value skips bytes that were already submitted when this buffer was
        // offered before.
        val analysisStart = max(activeAnalyzedUntilPosition, acceptedStartPosition)
        // Analysis runs to the limit, not to what the delegate accepted, so the first call submits
        // the whole remainder and later retries of the same buffer add nothing.
        val analysisEnd = source.limit()
        if (analysisStart < analysisEnd && bytesPerFrame > 0) {
            // If positioning or submitting throws, the failure is swallowed and the progress mark
            // is not moved, so the next call on this buffer tries again.
            runCatching {
                source.position(analysisStart)
                // For example, 8,820 bytes past the start with 4-byte frames is 2,205 frames, or
                // 50,000 µs at 44,100 Hz.
                val offsetFrames = (analysisStart - activeBufferStartPosition).coerceAtLeast(0) / bytesPerFrame
                val consumedPresentationTimeUs = if (activeBufferPresentationTimeUs == C.TIME_UNSET) {
                    C.TIME_UNSET
                } else {
                    activeBufferPresentationTimeUs + offsetFrames * C.MICROS_PER_SECOND / sampleRate
                }
                analysisDispatcher.submit(source, consumedPresentationTimeUs)
                activeAnalyzedUntilPosition = analysisEnd
            }
        }
        // Tracking ends once the delegate has handled the buffer or it is drained, so the next
        // call starts fresh.
        if (handled || !buffer.hasRemaining()) {
            clearActiveBuffer()
        }
        return handled
    }

    override fun playToEndOfStream() {
        delegate.playToEndOfStream()
    }

    override fun isEnded(): Boolean {
        return delegate.isEnded
    }

    override fun hasPendingData(): Boolean {
        return delegate.hasPendingData()
    }

    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        delegate.setPlaybackParameters(playbackParameters)
    }

    override fun getPlaybackParameters(): PlaybackParameters {
        return delegate.getPlaybackParameters()
    }

    override fun setSkipSilenceEnabled(skipSilenceEnabled: Boolean) {
        delegate.setSkipSilenceEnabled(skipSilenceEnabled)
    }

    override fun getSkipSilenceEnabled(): Boolean {
        return delegate.getSkipSilenceEnabled()
    }

    override fun setAudioAttributes(audioAttributes: AudioAttributes) {
        delegate.setAudioAttributes(audioAttributes)
    }

    override fun getAudioAttributes(): AudioAttributes? {
        return delegate.getAudioAttributes()
    }

    override fun setAudioSessionId(audioSessionId: Int) {
        delegate.setAudioSessionId(audioSessionId)
    }

    override fun setAuxEffectInfo(auxEffectInfo: AuxEffectInfo) {
        delegate.setAuxEffectInfo(auxEffectInfo)
    }

    override fun getAudioTrackBufferSizeUs(): Long {
        return delegate.getAudioTrackBufferSizeUs()
    }

    override fun enableTunnelingV21() {
        delegate.enableTunnelingV21()
    }

    override fun disableTunneling() {
        delegate.disableTunneling()
    }

    override fun setVolume(volume: Float) {
        delegate.setVolume(volume)
    }

    override fun play() {
        delegate.play()
    }

    override fun pause() {
        delegate.pause()
    }

    // Flush and reset run the same clearing steps and differ only in the delegate call at the end.
    override fun flush() {
        clearActiveBuffer()
        analysisDispatcher.clear()
        onTimelineReset()
        analyzer.reset()
        delegate.flush()
    }

    override fun reset() {
        clearActiveBuffer()
        analysisDispatcher.clear()
        onTimelineReset()
        analyzer.reset()
        delegate.reset()
    }

    override fun handleDiscontinuity() {
        delegate.handleDiscontinuity()
    }

    // The dispatcher is shut down before the delegate, so no analysis is queued after the sink is
    // gone.
    override fun release() {
        analysisDispatcher.shutdown()
        delegate.release()
    }

    private fun clearActiveBuffer() {
        activeBuffer = null
        activeBufferStartPosition = 0
        activeBufferPresentationTimeUs = C.TIME_UNSET
        activeAnalyzedUntilPosition = 0
    }

    private fun bytesPerPcmSample(encoding: Int): Int {
        return when (encoding) {
            C.ENCODING_PCM_16BIT -> 2
            C.ENCODING_PCM_8BIT -> 1
            C.ENCODING_PCM_24BIT -> 3
            C.ENCODING_PCM_32BIT, C.ENCODING_PCM_FLOAT -> 4
            else -> 0
        }
    }
}
