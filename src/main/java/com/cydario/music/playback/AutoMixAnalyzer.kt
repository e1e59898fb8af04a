/*
 * Keeps an 18-second sliding window of spectrum frames, each reduced to RMS energy and onset
 * strength, and derives tempo and energy features from it on demand. offer appends frames, analyze
 * reads a snapshot, and reset clears the window and the previous-frame values onset depends on;
 * all three synchronize on the instance.
 */
package com.cydario.music.playback

import androidx.media3.common.C
import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.sqrt

/** 根据频谱帧的起音强度估算节拍、能量及能量趋势。 */
internal class AutoMixAnalyzer {
    private data class Frame(val timeUs: Long, val energy: Float, val onset: Float)
    private val frames = ArrayDeque<Frame>()
    private var previousBass = 0f
    private var previousEnergy = 0f

    @Synchronized fun offer(values: FloatArray, presentationTimeUs: Long) {
        if (presentationTimeUs == C.TIME_UNSET || values.isEmpty()) return
        // The first 12 bins, or all of them if there are fewer, count as bass.
        val bassCount = minOf(12, values.size)
        var bass = 0f
        var squareSum = 0f
        for (index in values.indices) {
            val value = values[index]
            if (index < bassCount) bass += value
            squareSum += value * value
        }
        bass /= bassCount.coerceAtLeast(1)
        val energy = sqrt(squareSum / values.size).coerceIn(0f, 1f)
        // Only rises count: bass gain weighs 0.72 and energy gain 0.28. For example, bass 0.5→0.7
        // with energy 0.4→0.3 gives 0.2×0.72 = 0.144.
        val onset = (((bass - previousBass).coerceAtLeast(0f) * 0.72f) + ((energy - previousEnergy).coerceAtLeast(0f) * 0.28f)).coerceIn(0f, 1f)
        previousBass = bass; previousEnergy = energy
        frames.addLast(Frame(presentationTimeUs, energy, onset))
        val minimumTimeUs = presentationTimeUs - HISTORY_US
        // Evicts frames more than 18 s older than the newest timestamp.
        while (frames.peekFirst()?.let { it.timeUs < minimumTimeUs } == true) frames.removeFirst()
    }

    @Synchronized fun reset() { frames.clear(); previousBass = 0f; previousEnergy = 0f }

    @Synchronized fun analyze(): AutoMixAudioFeatures {
        val kept = frames.toList()
        // With fewer than 24 frames there is too little history, so the result reports no tempo
        // and zero confidence and energy.
        if (kept.size < 24) return AutoMixAudioFeatures(
            bpm = null,
            beatIntervalUs = null,
            firstBeatUs = null,
            lastBeatUs = null,
            confidence = 0f,
            energy = 0f,
            energyTrend = 0f,
        )
        val averageOnset = kept.sumOf { it.onset.toDouble() }.toFloat() / kept.size
        val variance = kept.sumOf { ((it.onset - averageOnset) * (it.onset - averageOnset)).toDouble() }.toFloat() / kept.size
        // A peak must reach the mean onset plus 0.72 standard deviations and must not be below
        // either neighbour.
        val threshold = averageOnset + sqrt(variance) * 0.72f
        val peaks = mutableListOf<Frame>()
        for (index in 1 until kept.lastIndex) {
            val frame = kept[index]
            if (frame.onset < threshold || frame.onset < kept[index - 1].onset || frame.onset < kept[index + 1].onset) continue
            val previous = peaks.lastOrNull()
            // Peaks less than 220 ms apart merge, and the stronger one is kept.
            if (previous != null && frame.timeUs - previous.timeUs < MIN_PEAK_GAP_US) {
                if (frame.onset > previous.onset) peaks[peaks.lastIndex] = frame
            } else peaks += frame
        }
        // Each peak gap is folded into 70–180 BPM. For example, a 250 ms gap doubles to 500 ms
        // (120 BPM).
        val intervals = peaks.zipWithNext { a, b -> normalizeBeatInterval(b.timeUs - a.timeUs) }
            .filter { it in MIN_BEAT_US until MAX_BEAT_US + 1L }
            .sorted()
        // The median needs at least three intervals; with an even count, the upper middle value is
        // taken.
        val medianInterval = if (intervals.size >= 3) intervals[intervals.size / 2] else null
        val consistency = medianInterval?.let { center ->
            val deviations = intervals.map { abs(it - center) }.sorted()
            val median = deviations[deviations.size / 2]
            (1f - median.toFloat() / center.coerceAtLeast(1L)).coerceIn(0f, 1f)
        } ?: 0f
        // Confidence multiplies interval count (saturating at 9) by consistency. Consistency is 1
        // minus the median absolute deviation divided by the median interval. For example, 6
        // intervals deviating 50 ms around 500 ms give 0.667×0.9 = 0.6.
        val confidence = ((intervals.size / 9f).coerceIn(0f, 1f) * consistency).coerceIn(0f, 1f)
        // Below 0.30 confidence, bpm and beatIntervalUs stay null. A 500000 µs interval gives 120
        // BPM.
        val bpm = medianInterval?.takeIf { confidence >= 0.30f }?.let { 60_000_000f / it }
        // Energy uses at most the last 120 frames. The trend is the later half's mean minus the
        // earlier half's mean.
        val recent = kept.takeLast(minOf(kept.size, 120))
        val recentEnergy = recent.sumOf { it.energy.toDouble() }.toFloat() / recent.size.coerceAtLeast(1)
        val half = (recent.size / 2).coerceAtLeast(1)
        val first = recent.take(half).sumOf { it.energy.toDouble() }.toFloat() / half
        val second = recent.drop(half).sumOf { it.energy.toDouble() }.toFloat() / recent.drop(half).size.coerceAtLeast(1)
        return AutoMixAudioFeatures(
            bpm = bpm,
            beatIntervalUs = medianInterval?.takeIf { confidence >= 0.30f },
            firstBeatUs = peaks.firstOrNull()?.timeUs,
            lastBeatUs = peaks.lastOrNull()?.timeUs,
            confidence = confidence,
            energy = recentEnergy.coerceIn(0f, 1f),
            energyTrend = (second - first).coerceIn(-1f, 1f),
        )
    }

    /** 按倍数折叠间隔，使其落在 70–180 BPM 对应的范围内。 */
    private fun normalizeBeatInterval(value: Long): Long {
        var normalized = value
        while (normalized < MIN_BEAT_US) normalized *= 2L
        while (normalized > MAX_BEAT_US) normalized /= 2L
        return normalized
    }

    private companion object {
        const val HISTORY_US = 18_000_000L
        const val MIN_PEAK_GAP_US = 220_000L
        const val MIN_BEAT_US = 333_333L
        const val MAX_BEAT_US = 857_143L
    }
}
