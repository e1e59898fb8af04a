/*
 * Estimates a track's tempo in BPM by decoding its first audio stream, reducing the samples to a
 * 100 Hz RMS energy envelope and searching that envelope for the strongest periodic beat lag.
 * estimate checks a per-track cache and then calls analyze, which runs the extractor-to-decoder
 * loop and passes the envelope to detectTempo. detectTempo builds an onset novelty curve and
 * scores candidate tempos through tempoScore and correlation. Any exception becomes null, and null
 * results are not cached, so a failed track is analyzed again on the next call.
 */
package com.cydario.music.util

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import com.cydario.music.data.model.Track
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.sqrt

object BpmAnalyzer {
    /**
     * Decoded buffers whose presentation time is earlier than 6 s add nothing to the envelope.
     */
    private const val ANALYSIS_START_US = 6_000_000L
    /**
     * Input is ended at the first extractor sample stamped later than 120 s.
     */
    private const val MAX_ANALYSIS_US = 120_000_000L
    /**
     * The envelope holds one RMS value per 10 ms, so every lag below is counted in envelope bins.
     */
    private const val ENVELOPE_HZ = 100
    /**
     * Keyed by track id, so two concurrent callers can both analyze the same track before either
     * stores a result.
     */
    private val cache = ConcurrentHashMap<Long, Float>()

    fun estimate(context: Context, track: Track): Float? {
        cache[track.id]?.let { return it }
        val result = runCatching { analyze(context, track) }.getOrNull()
        if (result != null) cache[track.id] = result
        return result
    }

    private fun analyze(context: Context, track: Track): Float? {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        try {
            extractor.setDataSource(context, Uri.parse(track.uri), null)
            // Picks the first track whose MIME type starts with audio/; with none, the method
            // returns null and finally still releases the extractor.
            val selectedTrack = (0 until extractor.trackCount).firstNotNullOfOrNull { index ->
                val format = extractor.getTrackFormat(index)
                val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
                if (mime.startsWith("audio/")) index to format else null
            } ?: return null

            extractor.selectTrack(selectedTrack.first)
            val format = selectedTrack.second
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return null
            decoder = MediaCodec.createDecoderByType(mime)
            decoder.configure(format, null, null, 0)
            decoder.start()

            // These input-format values are provisional until the decoder reports
            // INFO_OUTPUT_FORMAT_CHANGED.
            var sampleRate = format.intOr(MediaFormat.KEY_SAMPLE_RATE, 44_100)
            var channels = format.intOr(MediaFormat.KEY_CHANNEL_COUNT, 2).coerceAtLeast(1)
            var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
            // A bin counts interleaved samples across all channels, e.g. 44100 Hz stereo gives
            // 44100*2/100 = 882 samples, which is 10 ms.
            var binSize = (sampleRate * channels / ENVELOPE_HZ).coerceAtLeast(channels)
            var binEnergy = 0.0
            var binCount = 0
            // 100*114 = 11400 bins, the 114 s between the 6 s start and the 120 s input limit; the
            // loop also stops at this size.
            val energy = ArrayList<Float>(ENVELOPE_HZ * 114)
            val bufferInfo = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false

            // Adds squared samples and appends each full bin's RMS; samples before the start leave
            // the bin untouched, and a partial last bin is dropped.
            fun record(sample: Float, emitEnvelope: Boolean) {
                if (!emitEnvelope) return
                binEnergy += sample * sample
                if (++binCount >= binSize) {
                    energy += sqrt(binEnergy / binCount).toFloat()
                    binEnergy = 0.0
                    binCount = 0
                }
            }

            while (!outputDone && energy.size < ENVELOPE_HZ * 114) {
                if (!inputDone) {
                    val inputIndex = decoder.dequeueInputBuffer(8_000)
                    if (inputIndex >= 0) {
                        val inputBuffer = decoder.getInputBuffer(inputIndex) ?: continue
                        val size = extractor.readSampleData(inputBuffer, 0)
                        // sampleTime is read after readSampleData, so a sample past the limit is
                        // read but not queued, and an empty end-of-stream buffer is sent instead.
                        if (size < 0 || extractor.sampleTime > MAX_ANALYSIS_US) {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                when (val outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 8_000)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val outputFormat = decoder.outputFormat
                        sampleRate = outputFormat.intOr(MediaFormat.KEY_SAMPLE_RATE, sampleRate)
                        channels = outputFormat.intOr(MediaFormat.KEY_CHANNEL_COUNT, channels).coerceAtLeast(1)
                        pcmEncoding = outputFormat.intOr(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                        // Recomputed from the real output rate and channel count; a bin already in
                        // progress keeps its count.
                        binSize = (sampleRate * channels / ENVELOPE_HZ).coerceAtLeast(channels)
                    }
                    MediaCodec.INFO_TRY_AGAIN_LATER,
                    MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> Unit
                    else -> if (outputIndex >= 0) {
                        // Decided once per buffer from the buffer's start time, so a buffer that
                        // crosses 6 s is skipped whole.
                        val emitEnvelope = bufferInfo.presentationTimeUs >= ANALYSIS_START_US
                        decoder.getOutputBuffer(outputIndex)?.let { output ->
                            output.position(bufferInfo.offset)
                            output.limit(bufferInfo.offset + bufferInfo.size)
                            // PCM is read little-endian; float samples are clipped to [-1, 1], and
                            // any other encoding is treated as 16-bit and divided by 32768.
                            output.order(ByteOrder.LITTLE_ENDIAN)
                            if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
                                val floats = output.asFloatBuffer()
                                while (floats.hasRemaining()) record(floats.get().coerceIn(-1f, 1f), emitEnvelope)
                            } else {
                                val shorts = output.asShortBuffer()
                                while (shorts.hasRemaining()) record(shorts.get() / 32768f, emitEnvelope)
                            }
                        }
                        outputDone = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        decoder.releaseOutputBuffer(outputIndex, false)
                    }
                }
            }

            return detectTempo(energy)
        } finally {
            // Each call is wrapped so that a failing stop or release cannot prevent the extractor
            // from being released.
            decoder?.runCatching { stop() }
            decoder?.runCatching { release() }
            extractor.release()
        }
    }

    private fun detectTempo(energy: List<Float>): Float? {
        // Needs at least 1200 bins, 12 s of recorded audio.
        if (energy.size < ENVELOPE_HZ * 12) return null

        // ln(1 + 1200x) compresses loudness so quiet passages still produce onsets.
        val logEnergy = FloatArray(energy.size) { index -> ln(1.0 + energy[index] * 1_200.0).toFloat() }
        val novelty = FloatArray(energy.size)
        // Indices 0 and 1 stay 0; each later value is a weighted rise over one and two bins, with
        // falls clamped to 0.
        for (i in 2 until logEnergy.size) {
            val shortDelta = logEnergy[i] - logEnergy[i - 1]
            val longDelta = logEnergy[i] - logEnergy[i - 2]
            novelty[i] = (shortDelta * 0.72f + longDelta * 0.28f).coerceAtLeast(0f)
        }

        // Subtract a short local mean, half-wave rectify the novelty curve and smooth it.
        val smoothedNovelty = FloatArray(energy.size)
        var windowSum = 0.0
        // After the subtraction the window holds at most 50 values (0.5 s), and the divisor
        // matches that count near the start.
        val windowRadius = ENVELOPE_HZ / 2
        for (i in novelty.indices) {
            windowSum += novelty[i]
            if (i >= windowRadius) windowSum -= novelty[i - windowRadius]
            val localMean = (windowSum / min(i + 1, windowRadius)).toFloat()
            val deviation = (novelty[i] - localMean * 1.08f).coerceAtLeast(0f)
            // A one-pole smoother that keeps 22% of the previous value.
            smoothedNovelty[i] = if (i > 0) smoothedNovelty[i - 1] * 0.22f + deviation * 0.78f else deviation
        }

        // Correlation skips the first 200 bins (2 s).
        val analysisStart = ENVELOPE_HZ * 2
        var bestBpm = 0f
        var bestScore = 0.0
        // Scans 55 to 210 BPM in exact 0.25 steps, 621 candidates, and keeps the first highest
        // score.
        var bpm = 55f
        while (bpm <= 210f) {
            val score = tempoScore(analysisStart, smoothedNovelty, bpm)
            if (score > bestScore) {
                bestScore = score
                bestBpm = bpm
            }
            bpm += 0.25f
        }
        // A best score below 0.115 counts as no clear tempo.
        if (bestScore < 0.115 || bestBpm <= 0f) return null

        var refined = bestBpm
        var refinedScore = bestScore
        // Refines within ±0.3 BPM in 0.05 steps and keeps a candidate only when it scores strictly
        // higher.
        var candidate = bestBpm - 0.3f
        while (candidate <= bestBpm + 0.3f) {
            val score = tempoScore(analysisStart, smoothedNovelty, candidate)
            if (score > refinedScore) {
                refinedScore = score
                refined = candidate
            }
            candidate += 0.05f
        }
        // Rounds to one decimal, e.g. 127.93 becomes 127.9; a refined value outside 55 to 210,
        // such as 54.8, gives null.
        return (Math.rint((refined * 10f).toDouble()).toFloat() / 10f).takeIf { it in 55f..210f }
    }

    private fun tempoScore(start: Int, curve: FloatArray, bpm: Float): Double {
        // 120 BPM gives 6000/120 = 50 bins.
        val lag = 60f * ENVELOPE_HZ / bpm
        val direct = correlation(start, curve, lag)
        val half = correlation(start, curve, lag * 2f)
        val double = correlation(start, curve, lag / 2f)
        // Half-tempo and double-tempo periodicity add weighted support to the direct lag.
        return direct + 0.24 * half + 0.10 * double
    }

    private fun correlation(start: Int, curve: FloatArray, lag: Float): Double {
        // Returns 0 when the lag cannot fit after the start offset.
        if (lag <= 0f || start + lag.ceilToInt() >= curve.size) return 0.0
        val wholeLag = lag.toInt()
        val fraction = lag - wholeLag
        var dot = 0.0
        var left = 0.0
        var right = 0.0
        for (i in start + wholeLag + 1 until curve.size) {
            val current = curve[i].toDouble()
            // Linear interpolation for the value at i - lag, e.g. lag 50.4 gives wholeLag 50 and
            // fraction 0.4.
            val interpolated = (curve[i - wholeLag] + (curve[i - wholeLag - 1] - curve[i - wholeLag]) * fraction).toDouble()
            dot += current * interpolated
            left += current * current
            right += interpolated * interpolated
        }
        // Cosine similarity between the curve and its shifted copy; with a non-negative curve it
        // lies in [0, 1], and the floor avoids dividing by zero on a flat curve.
        return dot / sqrt((left * right).coerceAtLeast(1e-18))
    }

    private fun Float.ceilToInt(): Int = ceil(this).toInt()

    /**
     * Uses the fallback when the key is absent or getInteger throws.
     */
    private fun android.media.MediaFormat.intOr(key: String, fallback: Int): Int =
        if (containsKey(key)) runCatching { getInteger(key) }.getOrDefault(fallback) else fallback
}
