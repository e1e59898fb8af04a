/*
 * Keeps analysed spectrum frames ordered by presentation time and answers queries for a playback
 * position by interpolating linearly between the two frames around it. offer keeps times strictly
 * ascending, clearing everything on a large backward jump and trimming smaller overlaps. Sampling
 * removes frames the target has passed, so targets are expected to move forward; an earlier target
 * can return null. A frame offered without a timestamp is kept apart and returned only while no
 * timed frames exist.
 */
package com.cydario.music.playback

import androidx.media3.common.C.TIME_UNSET
import java.util.ArrayDeque
import kotlin.math.min

internal class SpectrumTimeline {
    /**
     * Strictly ascending times, capped at MAX_FRAMES.
     */
    private val frames = ArrayDeque<TimedSpectrumFrame>()
    // Latest frame offered without a presentation timestamp.
    private var untimedFrame: FloatArray? = null

    @Synchronized
    fun offer(values: FloatArray, presentationTimeUs: Long) {
        if (presentationTimeUs == TIME_UNSET) {
            // Copied so the caller can reuse its array.
            untimedFrame = values.copyOf()
            return
        }
        val newestInsertedAt = frames.peekLast()
        // With the newest frame at 2_000_000 µs, an offer at 1_940_000 clears everything, while
        // one at 1_970_000 is within 50 ms and only trims frames at or after it.
        if (
            newestInsertedAt != null &&
            presentationTimeUs + DISCONTINUITY_TOLERANCE_US <
            newestInsertedAt.presentationTimeUs
        ) {
            // A large backward jump is a discontinuity: drop all retained frames at once.
            frames.clear()
        }
        // Frames at or after the new time are replaced, keeping times strictly ascending.
        while (frames.peekLast()?.presentationTimeUs?.let { it >= presentationTimeUs } == true) {
            frames.removeLast()
        }
        frames.addLast(TimedSpectrumFrame(presentationTimeUs, values.copyOf()))
        while (frames.size > MAX_FRAMES) frames.removeFirst()
    }

    @Synchronized
    fun sampleAt(playbackPositionUs: Long): FloatArray? {
        if (frames.isEmpty()) return untimedFrame?.copyOf()
        return sampleAtPresentationPosition(playbackPositionUs)
    }

    @Synchronized
    fun sampleAtPresentationPosition(targetPositionUs: Long): FloatArray? {
        if (frames.isEmpty()) return untimedFrame?.copyOf()
        // Frames whose successor is already due are removed for good.
        while (frames.size >= 2) {
            val second = frames.iterator().let { iterator ->
                iterator.next()
                iterator.next()
            }
            if (second.presentationTimeUs <= targetPositionUs) {
                frames.removeFirst()
            } else {
                break
            }
        }
        val previous = frames.peekFirst() ?: return untimedFrame?.copyOf()
        if (targetPositionUs < previous.presentationTimeUs) {
            // The target precedes every retained frame.
            return null
        }
        // A lone frame is held for up to 500 ms past its timestamp, then null is returned.
        if (frames.size < 2) {
            return previous.values.takeIf {
                targetPositionUs - previous.presentationTimeUs <= MAX_LAST_FRAME_AGE_US
            }?.copyOf()
        }
        val next = frames.iterator().let { iterator ->
            iterator.next()
            iterator.next()
        }
        val sourceIntervalUs =
            (next.presentationTimeUs - previous.presentationTimeUs).coerceAtLeast(1L)
        if (
            sourceIntervalUs > MAX_INTERPOLATION_GAP_US
        ) {
            // Frames too far apart are not interpolated; the earlier one is held for a limited time.
            return previous.values.takeIf {
                targetPositionUs - previous.presentationTimeUs <= MAX_LAST_FRAME_AGE_US
            }?.copyOf()
        }
        // Previous at 100_000, next at 140_000 and target 110_000 give a fraction of 0.25, a
        // quarter of the way to next.
        val fraction = ((targetPositionUs - previous.presentationTimeUs).toFloat() /
            sourceIntervalUs.toFloat())
            .coerceIn(0f, 1f)
        // If frame sizes differ, only the shared prefix is interpolated.
        val size = min(previous.values.size, next.values.size)
        return FloatArray(size) { index ->
            previous.values[index] + (next.values[index] - previous.values[index]) * fraction
        }
    }

    @Synchronized
    fun clear() {
        frames.clear()
        untimedFrame = null
    }

    private companion object {
        const val MAX_FRAMES = 4096
        const val DISCONTINUITY_TOLERANCE_US = 50_000L
        const val MAX_LAST_FRAME_AGE_US = 500_000L
        const val MAX_INTERPOLATION_GAP_US = 120_000L
    }
}

/** One analysed spectrum and the output presentation time of its first sample. */
private class TimedSpectrumFrame(val presentationTimeUs: Long, val values: FloatArray)
