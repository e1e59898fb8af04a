/*
 * Wraps a Media3 AudioOutput so that each write still goes to it unchanged. The whole PCM frames
 * it accepts are also copied to a spectrum worker and reported to a shared output clock. Each
 * accepted chunk gets a presentation time: the time passed with the buffer plus the bytes already
 * taken from that same buffer object. Play, pause, stop, speed changes and flushes are passed to
 * the clock under the token obtained at construction, and release ends that token. Encodings with
 * no known PCM sample size skip the tap and hand the audio session to ServiceLocator.visualizer.
 */
package com.cydario.music.playback

import android.media.AudioDeviceInfo
import com.cydario.music.ServiceLocator
import androidx.media3.common.C
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioOutput
import androidx.media3.exoplayer.audio.AudioOutputProvider
import java.nio.ByteBuffer

@OptIn(UnstableApi::class)
internal class SpectrumAudioOutput(
    private val delegate: AudioOutput,
    outputConfig: AudioOutputProvider.OutputConfig,
    private val outputClock: SpectrumOutputClock,
    onSpectrum: (FloatArray, Long) -> Unit,
    private val onReset: () -> Unit,
    playbackPositionUs: () -> Long
) : AudioOutput {
    private val bytesPerFrame: Int
    /**
     * Prefers the delegate's reported rate and falls back to the configured rate when the delegate
     * reports zero or less.
     */
    private val sampleRate: Int = delegate.sampleRate.takeIf { sampleRate -> sampleRate > 0 }
        ?: outputConfig.sampleRate
    /**
     * One channel per set bit of the mask, so a two-bit stereo mask gives 2; an empty mask still
     * counts as one channel so frame sizes never become zero from this value.
     */
    private val channelCount = Integer.bitCount(outputConfig.channelMask).coerceAtLeast(1)
    /**
     * Every later clock call passes this token, and release hands it back through endOutput.
     */
    private val clockToken = outputClock.beginOutput(sampleRate)
    private val worker = OutputSpectrumWorker(
        sampleRate = sampleRate,
        channelCount = channelCount,
        encoding = outputConfig.encoding,
        onSpectrum = onSpectrum,
        playbackPositionUs = playbackPositionUs
    )
    /**
     * Tracks the buffer object currently being drained across partial writes, so later chunks of
     * it get times offset from its first presentation time.
     */
    private var activeBuffer: ByteBuffer? = null
    private var activeBufferStartPosition = 0
    private var activeBufferPresentationTimeUs = C.TIME_UNSET
    private var released = false

    init {
        bytesPerFrame = bytesPerPcmSample(outputConfig.encoding) * channelCount
        // Offload/passthrough carries no PCM to the tap, so the audiofx Visualizer on the
        // session stands in for the spectrum while this output lives.
        if (bytesPerFrame == 0) ServiceLocator.visualizer.attach(delegate.audioSessionId)
    }

    override fun write(buffer: ByteBuffer, encodedAccessUnitCount: Int, presentationTimeUs: Long): Boolean {
        val originalPosition = buffer.position()
        // Compared by identity: a new buffer object restarts the offset, while a repeated call
        // with the same object keeps the original start position and time.
        if (activeBuffer !== buffer) {
            activeBuffer = buffer
            activeBufferStartPosition = originalPosition
            activeBufferPresentationTimeUs = presentationTimeUs
        }
        // For example, 16-bit stereo has 4-byte frames, so an offset of 17,640 bytes is 4,410
        // frames, which adds 100,000 µs at 44,100 Hz.
        val bufferOffset = (originalPosition - activeBufferStartPosition).coerceAtLeast(0)
        val chunkPresentationTimeUs = if (
            activeBufferPresentationTimeUs == C.TIME_UNSET || bytesPerFrame <= 0
        ) {
            C.TIME_UNSET
        } else {
            normalizeOutputPresentationTimeUs(
                activeBufferPresentationTimeUs +
                    bufferOffset / bytesPerFrame * C.MICROS_PER_SECOND / sampleRate.coerceAtLeast(1)
            )
        }
        // The duplicate shares the bytes but keeps its own position, so the written region can
        // still be read after the delegate advances the original.
        val source = buffer.duplicate()
        val accepted = delegate.write(buffer, encodedAccessUnitCount, presentationTimeUs)
        // Only whole frames count: with 4-byte frames, 10 accepted bytes give 8.
        val acceptedBytes = (buffer.position() - originalPosition).coerceAtLeast(0)
        val acceptedCompleteBytes = if (bytesPerFrame > 0) {
            acceptedBytes - acceptedBytes % bytesPerFrame
        } else {
            0
        }
        // When the worker cannot take more, this chunk is skipped for the spectrum, but the clock
        // below is still updated.
        if (acceptedCompleteBytes > 0 && worker.canAccept()) {
            source.position(originalPosition)
            source.limit(originalPosition + acceptedCompleteBytes)
            // The bytes are copied into a new array so the worker does not read through the
            // caller's buffer.
            val copy = ByteArray(acceptedCompleteBytes)
            source.get(copy)
            worker.submit(
                bytes = copy,
                presentationTimeUs = chunkPresentationTimeUs,
                frameCount = (acceptedCompleteBytes / bytesPerFrame).toLong()
            )
        }
        if (acceptedCompleteBytes > 0) {
            outputClock.onConsumed(
                token = clockToken,
                presentationTimeUs = chunkPresentationTimeUs,
                frameCount = (acceptedCompleteBytes / bytesPerFrame).toLong(),
                currentOutputPositionUs = safeOutputPositionUs(),
                speed = delegate.playbackParameters.speed
            )
        }
        // A fully drained buffer is forgotten, so the same object reused for new data starts a
        // fresh offset.
        if (!buffer.hasRemaining()) {
            activeBuffer = null
        }
        return accepted
    }

    /**
     * Clears the buffer tracking, the worker and the clock state, then calls onReset so listeners
     * drop data from before the flush.
     */
    override fun flush() {
        delegate.flush()
        activeBuffer = null
        activeBufferPresentationTimeUs = C.TIME_UNSET
        worker.reset()
        outputClock.reset(clockToken)
        onReset()
    }

    override fun play() {
        delegate.play()
        outputClock.onPlay(
            token = clockToken,
            currentOutputPositionUs = safeOutputPositionUs(),
            speed = delegate.playbackParameters.speed
        )
    }

    /**
     * The clock receives the position before the delegate pauses; stop does the same.
     */
    override fun pause() {
        outputClock.onPause(
            token = clockToken,
            currentOutputPositionUs = safeOutputPositionUs(),
            speed = delegate.playbackParameters.speed
        )
        delegate.pause()
    }

    override fun stop() {
        outputClock.onPause(
            token = clockToken,
            currentOutputPositionUs = safeOutputPositionUs(),
            speed = delegate.playbackParameters.speed
        )
        delegate.stop()
    }

    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        delegate.playbackParameters = playbackParameters
        outputClock.onPlaybackParameters(
            token = clockToken,
            currentOutputPositionUs = safeOutputPositionUs(),
            speed = playbackParameters.speed
        )
    }

    /**
     * The flag makes repeated calls harmless, so the worker, clock token and visualizer are
     * released only once.
     */
    override fun release() {
        if (released) return
        released = true
        worker.close()
        outputClock.endOutput(clockToken)
        // This matches the attach in init, which happened only for the same zero frame size.
        if (bytesPerFrame == 0) ServiceLocator.visualizer.release()
        delegate.release()
    }

    /**
     * A failure while reading the position becomes TIME_UNSET instead of escaping into the clock
     * update.
     */
    private fun safeOutputPositionUs(): Long = runCatching {
        delegate.positionUs
    }.getOrDefault(C.TIME_UNSET)

    /**
     * A zero result marks a non-PCM encoding, which turns off the tap and chunk timing.
     */
    private fun bytesPerPcmSample(encoding: Int): Int {
        return when (encoding) {
            C.ENCODING_PCM_16BIT -> 2
            C.ENCODING_PCM_8BIT -> 1
            C.ENCODING_PCM_24BIT -> 3
            C.ENCODING_PCM_32BIT -> 4
            C.ENCODING_PCM_FLOAT -> 4
            else -> 0
        }
    }

    // Times at or past half the stream epoch are treated as offset by it and folded back.
    private fun normalizeOutputPresentationTimeUs(value: Long): Long {
        // For example, 1,000,000,500,000 µs is past 500,000,000,000, so it folds back to 500,000.
        return if (value >= OUTPUT_STREAM_EPOCH_US / 2) {
            Math.floorMod(value, OUTPUT_STREAM_EPOCH_US)
        } else {
            value
        }
    }

    /**
     * The members from here on pass straight through to the delegate.
     */
    override fun addListener(listener: AudioOutput.Listener) {
        delegate.addListener(listener)
    }

    override fun attachAuxEffect(effectId: Int) {
        delegate.attachAuxEffect(effectId)
    }

    override fun getAudioSessionId(): Int = delegate.audioSessionId

    override fun getBufferSizeInFrames(): Long = delegate.bufferSizeInFrames

    override fun getPlaybackParameters(): PlaybackParameters = delegate.playbackParameters

    override fun getPositionUs(): Long = delegate.positionUs

    override fun getSampleRate(): Int = delegate.sampleRate

    override fun isOffloadedPlayback(): Boolean = delegate.isOffloadedPlayback

    override fun isStalled(): Boolean = delegate.isStalled

    override fun removeListener(listener: AudioOutput.Listener) {
        delegate.removeListener(listener)
    }

    override fun setAuxEffectSendLevel(amount: Float) {
        delegate.setAuxEffectSendLevel(amount)
    }

    override fun setOffloadDelayPadding(delayInFrames: Int, paddingInFrames: Int) {
        delegate.setOffloadDelayPadding(delayInFrames, paddingInFrames)
    }

    override fun setOffloadEndOfStream() {
        delegate.setOffloadEndOfStream()
    }

    override fun setPreferredDevice(audioDeviceInfo: AudioDeviceInfo?) {
        delegate.setPreferredDevice(audioDeviceInfo)
    }

    override fun setVolume(volume: Float) {
        delegate.setVolume(volume)
    }

    private companion object {
        /**
         * 10^12 µs; only its half and modulus are used, by normalizeOutputPresentationTimeUs.
         */
        const val OUTPUT_STREAM_EPOCH_US = 1_000_000_000_000L
    }
}
