/*
 * Tracks the audio handed to the output as segments that map running frame counts to presentation
 * timestamps, and estimates which presentation time is heard now from the last reported output
 * position. Each output run begins with beginOutput, which returns a generation token; every other
 * callback must pass that token, and calls with an older token are ignored. onConsumed grows the
 * segment list and the submitted-frame count, while the play, pause and parameter callbacks
 * refresh the position snapshot. presentationTimeUs extends that snapshot with elapsed realtime
 * and walks the segments, pruning those already passed.
 */
package com.cydario.music.playback

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.C.TIME_UNSET
import java.util.ArrayDeque
import kotlin.math.abs

/**
 * Maps consumed PCM frames to presentation timestamps using the reported output position.
 *
 * A gap in consumed presentation times starts a new segment so that frames on either side of
 * the discontinuity map to their own timestamps.
 */
internal class SpectrumOutputClock {
    /**
     * outputFrame is the number of frames submitted before this segment began, and
     * presentationTimeUs is the timestamp of its first frame.
     */
    private data class Segment(
        val outputFrame: Long,
        val presentationTimeUs: Long
    )

    /**
     * Ordered oldest first; presentationTimeUs removes leading segments once their successor has
     * started playing.
     */
    private val segments = ArrayDeque<Segment>()
    private var generation = 0L
    private var sampleRate = 48_000
    /**
     * Output position at the first consumed chunk; consumed audio is measured relative to it.
     */
    private var baseOutputPositionUs = TIME_UNSET
    private var submittedFrames = 0L
    private var expectedNextPresentationUs = TIME_UNSET
    private var outputPositionUs = TIME_UNSET
    /**
     * Realtime of the last position update; 0 means there is no snapshot to extrapolate from.
     */
    private var snapshotRealtimeNs = 0L
    private var playbackSpeed = 1f
    private var playing = false

    @Synchronized
    fun beginOutput(sampleRate: Int): Long {
        // Raising the generation makes tokens held from earlier outputs stale.
        generation++
        this.sampleRate = sampleRate.coerceAtLeast(1)
        resetState()
        return generation
    }

    @Synchronized
    fun onConsumed(
        token: Long,
        presentationTimeUs: Long,
        frameCount: Long,
        currentOutputPositionUs: Long,
        speed: Float
    ) {
        if (token != generation || presentationTimeUs == TIME_UNSET || frameCount <= 0L) return
        if (baseOutputPositionUs == TIME_UNSET && currentOutputPositionUs >= 0L) {
            baseOutputPositionUs = currentOutputPositionUs
        }
        // At 48 kHz, a 480-frame chunk at 1_000_000 µs expects the next one at 1_010_000; a chunk
        // at 1_011_000 is within 2.5 ms and continues the segment, but one at 1_020_000 starts a
        // new segment.
        val startsNewSegment = segments.isEmpty() ||
            expectedNextPresentationUs == TIME_UNSET ||
            abs(presentationTimeUs - expectedNextPresentationUs) > SEGMENT_TOLERANCE_US
        if (startsNewSegment) {
            segments.addLast(Segment(submittedFrames, presentationTimeUs))
        }
        submittedFrames += frameCount
        // For example, 480 * 1_000_000 / 48_000 gives 10_000 µs.
        expectedNextPresentationUs = presentationTimeUs +
            frameCount * C.MICROS_PER_SECOND / sampleRate
        updatePosition(currentOutputPositionUs, speed)
    }

    @Synchronized
    fun onPlay(token: Long, currentOutputPositionUs: Long, speed: Float) {
        if (token != generation) return
        updatePosition(currentOutputPositionUs, speed)
        playing = true
    }

    @Synchronized
    fun onPause(token: Long, currentOutputPositionUs: Long, speed: Float) {
        if (token != generation) return
        updatePosition(currentOutputPositionUs, speed)
        playing = false
    }

    @Synchronized
    fun onPlaybackParameters(token: Long, currentOutputPositionUs: Long, speed: Float) {
        if (token != generation) return
        updatePosition(currentOutputPositionUs, speed)
    }

    @Synchronized
    fun reset(token: Long) {
        if (token != generation) return
        // Unlike endOutput, this keeps the play state and speed, so extrapolation resumes at the
        // next position update without a new onPlay.
        val wasPlaying = playing
        val speed = playbackSpeed
        resetState()
        playing = wasPlaying
        playbackSpeed = speed
    }

    @Synchronized
    fun endOutput(token: Long) {
        if (token != generation) return
        resetState()
    }

    @Synchronized
    fun presentationTimeUs(): Long {
        if (
            baseOutputPositionUs == TIME_UNSET ||
            outputPositionUs == TIME_UNSET ||
            segments.isEmpty()
        ) {
            return TIME_UNSET
        }
        // While playing, realtime since the snapshot is scaled by speed and added; when paused or
        // without a snapshot, nothing is added.
        val elapsedUs = if (playing && snapshotRealtimeNs > 0L) {
            ((SystemClock.elapsedRealtimeNanos() - snapshotRealtimeNs) / 1_000L * playbackSpeed)
                .toLong()
                .coerceAtLeast(0L)
        } else {
            0L
        }
        val estimatedPositionUs = outputPositionUs + elapsedUs
        val consumedUs = (estimatedPositionUs - baseOutputPositionUs).coerceAtLeast(0L)
        // The clamp keeps the estimate from running past the audio actually submitted.
        val consumedFrame = (
            consumedUs * sampleRate / C.MICROS_PER_SECOND
        ).coerceIn(0L, submittedFrames)
        // Segments at frames 0 and 4_800 with consumedFrame 5_000 drop the first, giving its
        // successor's timestamp plus 200 * 1_000_000 / 48_000 = 4_166 µs.
        while (segments.size >= 2) {
            val second = segments.iterator().let { iterator ->
                iterator.next()
                iterator.next()
            }
            if (second.outputFrame <= consumedFrame) {
                segments.removeFirst()
            } else {
                break
            }
        }
        val segment = segments.peekFirst() ?: return TIME_UNSET
        return segment.presentationTimeUs +
            (consumedFrame - segment.outputFrame).coerceAtLeast(0L) *
            C.MICROS_PER_SECOND / sampleRate
    }

    private fun updatePosition(positionUs: Long, speed: Float) {
        // A negative position keeps the previous one.
        if (positionUs >= 0L) outputPositionUs = positionUs
        // A non-positive speed is treated as 1.
        playbackSpeed = speed.takeIf { it > 0f } ?: 1f
        snapshotRealtimeNs = SystemClock.elapsedRealtimeNanos()
    }

    private fun resetState() {
        segments.clear()
        baseOutputPositionUs = TIME_UNSET
        submittedFrames = 0L
        expectedNextPresentationUs = TIME_UNSET
        outputPositionUs = TIME_UNSET
        snapshotRealtimeNs = 0L
        playbackSpeed = 1f
        playing = false
    }

    private companion object {
        const val SEGMENT_TOLERANCE_US = 2_500L
    }
}
