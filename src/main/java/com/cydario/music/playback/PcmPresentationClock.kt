/*
 * Works out the stream time of each piece of DSP output. enter records where a buffer started
 * (once per buffer and time pair) and stores that call's start time in thread-local state.
 * takeTimestamp then gives out successive times for each emitted chunk, and exit clears that
 * per-call state. configure sets the frame size and rate that the maths depends on.
 */
package com.cydario.music.playback

import androidx.media3.common.C
import androidx.media3.common.Format
import java.nio.ByteBuffer

/**
 * Reconstructs DSP output presentation times. The input buffer start is
 * snapshotted once per buffer, so each call's time follows from how far the
 * buffer has been consumed.
 */
class PcmPresentationClock {
    private var sampleRate = 44_100
    private var bytesPerFrame = 0

    private val callState = ThreadLocal<CallState>()
    private var activeBuffer: ByteBuffer? = null
    private var activeBufferStartPosition = 0
    private var activePresentationTimeUs = C.TIME_UNSET

    fun configure(format: Format) {
        sampleRate = format.sampleRate.takeIf { it > 0 } ?: 44_100
        // An encoding not listed below gives 0 bytes per frame, so no consumed frames are counted
        // for it.
        bytesPerFrame = bytesPerPcmSample(format.pcmEncoding) * format.channelCount.coerceAtLeast(1)
        reset()
    }

    fun enter(buffer: ByteBuffer, presentationTimeUs: Long) {
        // The same buffer with the same time means a partly consumed buffer is being continued, so
        // the original start position is kept.
        if (activeBuffer !== buffer || activePresentationTimeUs != presentationTimeUs) {
            activeBuffer = buffer
            activeBufferStartPosition = buffer.position()
            activePresentationTimeUs = presentationTimeUs
        }
        val consumedFrames = if (bytesPerFrame > 0) {
            (buffer.position() - activeBufferStartPosition).coerceAtLeast(0) / bytesPerFrame
        } else {
            0
        }
        val result = if (presentationTimeUs == C.TIME_UNSET) {
            C.TIME_UNSET
        } else {
            // At 44100 Hz with 16-bit stereo (4 bytes per frame), 17640 consumed bytes are 4410
            // frames, which adds 100000 µs.
            presentationTimeUs + consumedFrames * C.MICROS_PER_SECOND / sampleRate
        }
        callState.set(CallState(result))
    }

    fun takeTimestamp(frameCount: Long, pcmSampleRate: Int): Long {
        val state = callState.get() ?: return C.TIME_UNSET
        val result = state.nextPresentationTimeUs
        if (result != C.TIME_UNSET) {
            // The chunk's own rate is used, clamped to at least 1 so it never divides by zero.
            state.nextPresentationTimeUs += frameCount * C.MICROS_PER_SECOND / pcmSampleRate.coerceAtLeast(1)
        }
        return result
    }

    fun exit(bufferHandled: Boolean, bufferHasRemaining: Boolean) {
        callState.remove()
        // An unhandled buffer with bytes left keeps its snapshot, so the next enter resumes from
        // it.
        if (bufferHandled || !bufferHasRemaining) {
            clearActiveBuffer()
        }
    }

    fun reset() {
        callState.remove()
        clearActiveBuffer()
    }

    private fun clearActiveBuffer() {
        activeBuffer = null
        activeBufferStartPosition = 0
        activePresentationTimeUs = C.TIME_UNSET
    }

    private fun bytesPerPcmSample(encoding: Int): Int =
        when (encoding) {
            C.ENCODING_PCM_8BIT -> 1
            C.ENCODING_PCM_16BIT -> 2
            C.ENCODING_PCM_24BIT -> 3
            C.ENCODING_PCM_FLOAT -> 4
            C.ENCODING_PCM_32BIT -> 4
            else -> 0
        }

    private data class CallState(
        var nextPresentationTimeUs: Long
    )
}
