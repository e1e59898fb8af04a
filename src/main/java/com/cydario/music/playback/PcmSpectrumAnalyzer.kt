/*
 * Turns interleaved PCM buffers into BAR_COUNT bar levels for a spectrum display and hands each
 * set to a callback with a presentation time. feed decodes samples by encoding, averages the
 * channels to mono, box-downsamples to at most 48 kHz, and fills a 2048-sample window that is
 * analysed after every 1024 new samples, so windows overlap by half. Each analysis applies a Hann
 * window, an FFT, ERB-spaced triangular bands, automatic gain, per-band adaptive contrast,
 * neighbour sharpening, percentile normalisation and an attack/release envelope. configure
 * rebuilds the band table and clears all state, so it must run before feeding audio in a
 * non-default format. The public methods are synchronized on the instance, and the callback runs
 * inside feed while that lock is held.
 */
package com.cydario.music.playback

import android.media.AudioFormat
import androidx.media3.common.C
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * onSpectrum receives BAR_COUNT values in 0.008..1 and the window-centre time in microseconds, or
 * C.TIME_UNSET when the feed had no timestamp.
 */
class PcmSpectrumAnalyzer(
    private val onSpectrum: (FloatArray, Long) -> Unit,
) {
    /**
     * sampleRate is the input rate, and analysisSampleRate is the same rate capped at 48 kHz; for
     * example, a 96 kHz input is averaged two frames at a time.
     */
    private var sampleRate: Int = DEFAULT_SAMPLE_RATE
    private var analysisSampleRate: Int = DEFAULT_SAMPLE_RATE
    private var channelCount: Int = 2
    private var pcmEncoding: Int = AudioFormat.ENCODING_PCM_16BIT
    private val window = FloatArray(FFT_SIZE)
    /**
     * The denominator FFT_SIZE - 1 makes the Hann window symmetric, so both end samples weigh
     * zero.
     */
    private val hann = FloatArray(FFT_SIZE) { index ->
        (0.5 - 0.5 * cos(2.0 * PI * index / (FFT_SIZE - 1))).toFloat()
    }
    private val fftRe = FloatArray(FFT_SIZE)
    private val fftIm = FloatArray(FFT_SIZE)
    /**
     * Only bins 0..1023 are kept, because bins above Nyquist mirror them for real input.
     */
    private val power = FloatArray(FFT_SIZE / 2)
    private val rawBands = FloatArray(BAR_COUNT)
    private val spatialBands = FloatArray(BAR_COUNT)
    private val contrastedBands = FloatArray(BAR_COUNT)
    private val rankScratch = FloatArray(BAR_COUNT)
    /**
     * NaN marks a band with no reference yet, so the first analysed frame adopts its own level.
     */
    private val bandReferenceDb = FloatArray(BAR_COUNT) { Float.NaN }
    private val envelope = FloatArray(BAR_COUNT) { 0.015f }
    /**
     * Bin indices per band: start is inclusive, end is exclusive, and center is the peak of the
     * triangle.
     */
    private val bandStart = IntArray(BAR_COUNT)
    private val bandCenter = IntArray(BAR_COUNT)
    private val bandEnd = IntArray(BAR_COUNT)
    private val visualCompensationDb = FloatArray(BAR_COUNT)

    private var fill = 0
    private var channelIndex = 0
    private var channelSum = 0f
    /**
     * resamplePhase is an accumulator: each input frame adds analysisSampleRate, and one output
     * sample is produced each time it reaches sampleRate.
     */
    private var resamplePhase = 0L
    private var resampleSum = 0f
    private var resampleCount = 0
    private var automaticGainDb = 0f
    private var automaticGainPrimed = false
    private var previousBass = 0f
    private var previousEnergy = 0f
    private var impactEnvelope = 0f
    private var visualEnvelopePrimed = false
    /**
     * Counts down analysed frames, after the first loud one, during which gain and band references
     * adapt quickly.
     */
    private var startupCalibrationFrames = STARTUP_CALIBRATION_FRAMES
    private var feedPresentationTimeUs = C.TIME_UNSET
    private var framesAcceptedInFeed = 0L

    init {
        rebuildFilterBank()
    }

    /**
     * A non-positive rate falls back to 44.1 kHz, and the channel count is raised to at least 1.
     * feed reads nothing for an encoding it does not list.
     */
    @Synchronized
    fun configure(sampleRate: Int, channelCount: Int, pcmEncoding: Int) {
        val nextRate = sampleRate.takeIf { it > 0 } ?: DEFAULT_SAMPLE_RATE
        val nextChannels = channelCount.coerceAtLeast(1)
        if (this.sampleRate != nextRate) {
            this.sampleRate = nextRate
            analysisSampleRate = nextRate.coerceAtMost(MAX_ANALYSIS_SAMPLE_RATE)
            rebuildFilterBank()
        }
        this.channelCount = nextChannels
        this.pcmEncoding = pcmEncoding
        reset()
    }

    /**
     * Clears the input window and every adaptive level, so the next signal starts calibration
     * again.
     */
    @Synchronized
    fun reset() {
        resetInputWindow()
        previousEnergy = 0f
        previousBass = 0f
        impactEnvelope = 0f
        automaticGainDb = 0f
        automaticGainPrimed = false
        visualEnvelopePrimed = false
        startupCalibrationFrames = STARTUP_CALIBRATION_FRAMES
        rawBands.fill(0f)
        spatialBands.fill(0f)
        contrastedBands.fill(0f)
        rankScratch.fill(0f)
        bandReferenceDb.fill(Float.NaN)
        envelope.fill(0.015f)
    }

    /**
     * Drops only partial input and timing, keeping gain, references and envelopes, so the bars
     * carry on smoothly across the gap.
     */
    @Synchronized
    fun resetForDiscontinuity() {
        resetInputWindow()
    }

    /**
     * With fill at 0, the next analysis waits for a full 2048 new samples.
     */
    private fun resetInputWindow() {
        fill = 0
        channelIndex = 0
        channelSum = 0f
        resamplePhase = 0
        resampleSum = 0f
        resampleCount = 0
        feedPresentationTimeUs = C.TIME_UNSET
        framesAcceptedInFeed = 0
        window.fill(0f)
    }

    /**
     * The buffer's own byte order is set to little-endian. The 8-, 24- and 32-bit paths advance
     * its position, while the 16-bit and float paths read through a view and leave it unchanged.
     */
    @Synchronized
    fun feed(buffer: ByteBuffer, presentationTimeUs: Long) {
        // presentationTimeUs is taken as the time of the buffer's first frame, and frame times are
        // counted from it.
        feedPresentationTimeUs = presentationTimeUs
        framesAcceptedInFeed = 0L
        val input = buffer.order(ByteOrder.LITTLE_ENDIAN)
        when (pcmEncoding) {
            AudioFormat.ENCODING_PCM_16BIT -> {
                val shorts = input.asShortBuffer()
                while (shorts.hasRemaining()) acceptChannelSample(shorts.get() / 32768f)
            }
            AudioFormat.ENCODING_PCM_8BIT -> {
                while (input.hasRemaining()) {
                    // 8-bit PCM is unsigned and offset by 128: byte 0x00 maps to -1 and 0x80 maps
                    // to 0.
                    acceptChannelSample(((input.get().toInt() and 0xff) - 128) / 128f)
                }
            }
            AudioFormat.ENCODING_PCM_24BIT_PACKED -> {
                // A trailing partial sample of fewer than 3 bytes is not read and is not carried
                // into the next feed.
                while (input.remaining() >= 3) {
                    // Little-endian packed 24-bit; the top byte keeps its sign.
                    val value = (input.get().toInt() and 0xff) or
                        ((input.get().toInt() and 0xff) shl 8) or
                        (input.get().toInt() shl 16)
                    // For example, bytes 00 00 80 give -8388608, which maps to -1.
                    acceptChannelSample(value / 8_388_608f)
                }
            }
            AudioFormat.ENCODING_PCM_32BIT -> {
                while (input.remaining() >= 4) {
                    acceptChannelSample(input.int / 2_147_483_648f)
                }
            }
            AudioFormat.ENCODING_PCM_FLOAT -> {
                val floats = input.asFloatBuffer()
                while (floats.hasRemaining()) {
                    acceptChannelSample(floats.get().coerceIn(-1f, 1f))
                }
            }
        }
    }

    /**
     * channelIndex and channelSum persist across feed calls, so a frame split between two buffers
     * still completes.
     */
    private fun acceptChannelSample(sample: Float) {
        channelSum += sample
        channelIndex++
        if (channelIndex >= channelCount) {
            // The end time is the feed time plus (n + 1) frame periods; at 48 kHz, the third frame
            // gives 3 * 1,000,000 / 48000 = 62 µs after integer division.
            val frameEndTimeUs = feedPresentationTimeUs.takeIf { it != C.TIME_UNSET }
                ?.plus((framesAcceptedInFeed + 1) * C.MICROS_PER_SECOND / sampleRate)
                ?: C.TIME_UNSET
            framesAcceptedInFeed++
            acceptMono((channelSum / channelCount).coerceIn(-1f, 1f), frameEndTimeUs)
            channelIndex = 0
            channelSum = 0f
        }
    }

    /**
     * Example at 96 kHz in and 48 kHz analysis: the first frame raises the phase to 48000 and
     * returns, and the second reaches 96000 and emits the average of both.
     */
    private fun acceptMono(sample: Float, frameEndTimeUs: Long) {
        resampleSum += sample
        resampleCount++
        // Box-filter downsampling from sampleRate to analysisSampleRate.
        resamplePhase += analysisSampleRate.toLong()
        if (resamplePhase < sampleRate) return

        resamplePhase -= sampleRate.toLong()
        val downsampled = (resampleSum / resampleCount.coerceAtLeast(1)).coerceIn(-1f, 1f)
        resampleSum = 0f
        resampleCount = 0
        pushMono(downsampled, frameEndTimeUs)
    }

    /**
     * The timestamp passed in belongs to the input frame that completed this downsampled sample.
     */
    private fun pushMono(sample: Float, frameEndTimeUs: Long) {
        window[fill++] = sample
        if (fill < FFT_SIZE) return
        val frameCenterTimeUs = if (frameEndTimeUs == C.TIME_UNSET) {
            C.TIME_UNSET
        } else {
            // Steps back HOP_SIZE samples from the newest one to reach the window centre; at 48
            // kHz that is 1024 * 1e6 / 48000 = 21333 µs.
            frameEndTimeUs - (HOP_SIZE * C.MICROS_PER_SECOND / analysisSampleRate)
        }
        emit(frameCenterTimeUs)
        // Keeps the newer half as the start of the next window, which gives the 50% overlap.
        window.copyInto(window, destinationOffset = 0, startIndex = HOP_SIZE, endIndex = FFT_SIZE)
        fill = HOP_SIZE
    }

    private fun emit(frameCenterTimeUs: Long) {
        var rmsSquared = 0.0
        // RMS is taken from the unwindowed samples while the windowed copy is loaded as the real
        // FFT input.
        for (index in 0 until FFT_SIZE) {
            val sample = window[index]
            rmsSquared += (sample * sample).toDouble()
            fftRe[index] = sample * hann[index]
            fftIm[index] = 0f
        }
        fftInPlace()

        val scale = 1f / (FFT_SIZE / 2)
        for (index in power.indices) {
            val real = fftRe[index] * scale
            val imaginary = fftIm[index] * scale
            power[index] = real * real + imaginary * imaginary
        }

        // Triangular weighting over each band's bins.
        for (bar in 0 until BAR_COUNT) {
            val start = bandStart[bar]
            val center = bandCenter[bar]
            val end = bandEnd[bar]
            var sum = 0f
            var weights = 0f

            // Rising weights stop short of 1: with start 10 and center 13, the weights are 1/4,
            // 2/4 and 3/4. The falling side starts at 1 on the centre bin.
            for (index in start until center) {
                val weight = (index - start + 1f) / (center - start + 1f)
                sum += power[index] * weight
                weights += weight
            }
            for (index in center until end) {
                val weight = (end - index).toFloat() / (end - center).coerceAtLeast(1)
                sum += power[index] * weight
                weights += weight
            }
            // The square root turns the weighted mean power back into an amplitude.
            rawBands[bar] = sqrt((sum / weights.coerceAtLeast(1f)).toDouble()).toFloat()
        }

        // The floor of 1e-6 (-120 dBFS) keeps log10 away from zero on silence.
        val rms = sqrt((rmsSquared / FFT_SIZE).coerceAtLeast(1e-12)).toFloat().coerceAtLeast(1e-6f)
        val inputDbfs = 20f * log10(rms)
        // Until gain is primed, frames below -72 dBFS yield flat 0.008 bars and leave all adaptive
        // state untouched, so leading silence does not calibrate anything.
        if (!automaticGainPrimed && inputDbfs < STARTUP_SIGNAL_DB) {
            onSpectrum(FloatArray(BAR_COUNT) { 0.008f }, frameCenterTimeUs)
            return
        }

        // Gain aims to bring the RMS to -18 dBFS: a -30 dBFS input wants +12 dB, and a -6 dBFS
        // input wants -12 dB, clamped to -5.
        val targetGainDb = (-18f - inputDbfs).coerceIn(-5f, 18f)
        if (!automaticGainPrimed) {
            automaticGainDb = targetGainDb
            automaticGainPrimed = true
        } else {
            val gainSmoothing = if (startupCalibrationFrames > 0) 0.28f else 0.025f
            automaticGainDb += (targetGainDb - automaticGainDb) * gainSmoothing
        }

        // Maps the gained level so that -46 dB gives 0 and -8 dB gives 1; a gained -18 dB gives
        // 28/38 ≈ 0.74.
        val frameEnergy = ((automaticGainDb + inputDbfs + 46f) / 38f).coerceIn(0f, 1f)
        var bass = 0f
        // The first ten bands are the lowest in frequency. Their amplitudes are read here, before
        // the next loop overwrites rawBands in place.
        for (index in 0 until 10) {
            bass += rawBands[index]
        }
        bass /= 10f
        // Only increases count, so impact reacts to onsets and not to steady loudness.
        val energyRise = (frameEnergy - previousEnergy).coerceAtLeast(0f)
        val bassRise = (bass - previousBass).coerceAtLeast(0f)
        val impact = energyRise * 2.2f + bassRise * 14f
        // Impact rises by 72% of the gap in one frame and otherwise decays by a factor of 0.82 per
        // frame.
        impactEnvelope = if (impact > impactEnvelope) {
            impactEnvelope + (impact - impactEnvelope) * 0.72f
        } else {
            impactEnvelope * 0.82f
        }.coerceIn(0f, 1f)
        previousEnergy = frameEnergy
        previousBass = bass

        for (index in rawBands.indices) {
            val bandEnergy = rawBands[index].coerceAtLeast(1e-7f)
            val bandDb = 20f * log10(bandEnergy) + automaticGainDb + visualCompensationDb[index]
            val previousReference = bandReferenceDb[index]
            val referenceDb = if (previousReference.isNaN() || previousReference.isInfinite()) {
                bandDb
            } else {
                // The reference follows quickly during calibration and then drifts slowly, so a
                // band stands out only relative to its own recent level.
                val referenceSmoothing = if (startupCalibrationFrames > 0) 0.24f else 0.012f
                previousReference + (bandDb - previousReference) * referenceSmoothing
            }
            bandReferenceDb[index] = referenceDb

            // Contrast strength grows from 0.10 on the lowest bar to 0.34 on the highest, so its
            // largest shift is 0.32 * 0.34 ≈ 0.11.
            val spectralPosition = index.toFloat() / (BAR_COUNT - 1).coerceAtLeast(1)
            val adaptiveStrength = 0.10f + 0.24f * spectralPosition
            val adaptiveContrast = ((bandDb - referenceDb) / 18f)
                .coerceIn(-0.32f, 0.32f) * adaptiveStrength
            // Maps -64..-10 dB onto 0..1; for example, -37 dB gives 0.5 before contrast is added.
            val absoluteLevel = (((bandDb - MIN_DB) / (MAX_DB - MIN_DB)) + adaptiveContrast).coerceIn(0f, 1f)
            // Removes a floor of 0.055 and rescales the rest to 0..1, then the power of 1.36
            // pushes low values down further.
            val denoised = ((absoluteLevel - 0.055f) / 0.945f).coerceIn(0f, 1f)
            rawBands[index] = denoised.pow(1.36f)
        }

        for (index in rawBands.indices) {
            // Indices are clamped at the ends, so edge bars reuse their own value; the five
            // weights sum to 1.
            val farLeft = rawBands[(index - 2).coerceAtLeast(0)]
            val left = rawBands[(index - 1).coerceAtLeast(0)]
            val center = rawBands[index]
            val right = rawBands[(index + 1).coerceAtMost(BAR_COUNT - 1)]
            val farRight = rawBands[(index + 2).coerceAtMost(BAR_COUNT - 1)]
            val localAverage = farLeft * 0.025f + left * 0.115f + center * 0.72f + right * 0.115f + farRight * 0.025f
            // Adds back 68% of whatever a bar rises above its smoothed neighbourhood, keeping
            // peaks sharp.
            val localProminence = (center - localAverage).coerceAtLeast(0f)
            spatialBands[index] = (localAverage + localProminence * 0.68f).coerceIn(0f, 1f)
        }

        spatialBands.copyInto(rankScratch)
        rankScratch.sort()
        // On the sorted 64 values, index 10 sits near the 16th percentile (10/63) and index 58
        // near the 92nd (58/63).
        val percentile16 = rankScratch[10]
        val percentile92 = rankScratch[58]
        // The floor of 0.055 keeps the relative term from exploding when the bars are nearly flat.
        val relativeRange = (percentile92 - percentile16).coerceAtLeast(0.055f)
        val peakNormalizationCeiling = 0.9f
        // The peak target is 1.45 × p92, capped at 0.9: p92 = 0.5 gives 0.725, and 0.7 gives 0.9.
        // At or below 0.015 it is left as it is, so quiet frames are not inflated.
        val safePeak = if (percentile92 > 0.015f) {
            (percentile92 * 1.45f).coerceAtMost(peakNormalizationCeiling)
        } else {
            percentile92
        }

        for (index in spatialBands.indices) {
            val absolute = spatialBands[index].pow(1.18f)
            val relative = ((spatialBands[index] - percentile16) / relativeRange)
                .coerceIn(0f, 1f).pow(1.18f) * safePeak
            // The result blends 28% absolute level with 72% level relative to the frame.
            contrastedBands[index] = (absolute * 0.28f + relative * 0.72f).coerceIn(0f, 1f)
        }

        // A new array is allocated on each call, so the callback may keep it.
        val results = FloatArray(BAR_COUNT)
        // The first analysed frame after a reset sets each envelope straight to its target.
        val resetVisualEnvelope = !visualEnvelopePrimed
        for (index in contrastedBands.indices) {
            val energyScale = 0.74f + frameEnergy * 0.38f
            // energyScale runs from 0.74 to 1.12, and impact can lift a full bar by up to 1.52×.
            val impactScale = 1f + impactEnvelope * (0.22f + contrastedBands[index] * 0.30f)
            val target = (contrastedBands[index] * energyScale * impactScale).coerceIn(0.008f, 1f)
            val smoothing = when {
                resetVisualEnvelope -> 1f
                // Fast attack (84% of the gap) and slower release (30%) per frame.
                target > envelope[index] -> 0.84f
                else -> 0.30f
            }
            envelope[index] += (target - envelope[index]) * smoothing
            results[index] = envelope[index]
        }
        visualEnvelopePrimed = true
        // The countdown advances only on frames that reach this point, not on gated silent ones.
        if (startupCalibrationFrames > 0) startupCalibrationFrames--
        onSpectrum(results, frameCenterTimeUs)
    }

    // Builds overlapping triangular bands evenly spaced on the ERB-rate scale.
    private fun rebuildFilterBank() {
        val nyquist = analysisSampleRate.toFloat() / 2f
        // The top is 18 kHz unless 96% of Nyquist is lower: 44.1 kHz gives 18000, and 32 kHz gives
        // 15360.
        val highFrequency = MAX_FREQUENCY.coerceAtMost(nyquist * 0.96f).coerceAtLeast(46f)
        val lowErb = hzToErbRate(MIN_FREQUENCY)
        val highErb = hzToErbRate(highFrequency)
        // 66 edges for 64 bands: band i spans edges i..i+2, so neighbouring bands overlap.
        val edges = IntArray(BAR_COUNT + 2)
        for (edge in edges.indices) {
            val frequency = erbRateToHz((highErb - lowErb) * edge / (edges.size - 1) + lowErb)
            // Hz to bin is f * 2048 / rate: 45 Hz at 48 kHz gives 1.92, truncated to bin 1.
            edges[edge] = (frequency * FFT_SIZE / analysisSampleRate)
                .toInt()
                .coerceIn(1, FFT_SIZE / 2 - 1)
        }
        for (bar in 0 until BAR_COUNT) {
            bandStart[bar] = edges[bar]
            // Low edges can fall into the same bin; the coercions force start < center < end, so
            // low bands stay one or two bins wide and share bins.
            bandCenter[bar] = edges[bar + 1].coerceAtLeast(bandStart[bar] + 1).coerceAtMost(FFT_SIZE / 2 - 1)
            bandEnd[bar] = edges[bar + 2].coerceAtLeast(bandCenter[bar] + 1).coerceAtMost(FFT_SIZE / 2)
            val centerFrequency = bandCenter[bar].toFloat() * analysisSampleRate / FFT_SIZE
            val octavesAbove250 = log2(centerFrequency / 250f)
            // A tilt of 2.4 dB per octave above 250 Hz: 1 kHz gets +4.8 dB, 8 kHz reaches the +12
            // cap, and 100 Hz is clamped to -2.5.
            visualCompensationDb[bar] = (octavesAbove250 * 2.4f).coerceIn(-2.5f, 12f)
        }
    }

    private fun hzToErbRate(frequency: Float): Float =
        (21.4 * log10(1.0 + 0.00437 * frequency)).toFloat()

    /**
     * Exact inverse of hzToErbRate, used to space the edges evenly on the ERB scale.
     */
    private fun erbRateToHz(rate: Float): Float =
        ((10.0.pow(rate.toDouble() / 21.4) - 1.0) / 0.00437).toFloat()

    // Iterative radix-2 Cooley-Tukey FFT over fftRe/fftIm.
    private fun fftInPlace() {
        // Builds each bit-reversed index by incrementing a counter from the top bit, with the
        // carry moving downward.
        var reverse = 0
        for (index in 1 until FFT_SIZE) {
            var bit = FFT_SIZE shr 1
            while (reverse and bit != 0) {
                reverse = reverse xor bit
                bit = bit shr 1
            }
            reverse = reverse or bit
            // Swapping only when index < reverse exchanges each pair once.
            if (index < reverse) {
                val realTemp = fftRe[index]
                fftRe[index] = fftRe[reverse]
                fftRe[reverse] = realTemp

                val imagTemp = fftIm[index]
                fftIm[index] = fftIm[reverse]
                fftIm[reverse] = imagTemp
            }
        }

        // Butterfly stages double from 2 to FFT_SIZE; within a block, the twiddle factor is
        // advanced by complex multiplication rather than a new cos/sin per offset.
        var size = 2
        while (size <= FFT_SIZE) {
            // The negative angle makes this the forward transform.
            val angle = -2.0 * PI / size
            val stepReal = cos(angle).toFloat()
            val stepImag = sin(angle).toFloat()
            for (block in 0 until FFT_SIZE step size) {
                var twiddleReal = 1f
                var twiddleImag = 0f
                for (offset in 0 until size / 2) {
                    val evenReal = fftRe[block + offset]
                    val evenImag = fftIm[block + offset]
                    val oddReal = fftRe[block + offset + size / 2] * twiddleReal -
                        fftIm[block + offset + size / 2] * twiddleImag
                    val oddImag = fftRe[block + offset + size / 2] * twiddleImag +
                        fftIm[block + offset + size / 2] * twiddleReal

                    fftRe[block + offset] = evenReal + oddReal
                    fftIm[block + offset] = evenImag + oddImag
                    fftRe[block + offset + size / 2] = evenReal - oddReal
                    fftIm[block + offset + size / 2] = evenImag - oddImag

                    val nextTwiddleReal = twiddleReal * stepReal - twiddleImag * stepImag
                    twiddleImag = twiddleReal * stepImag + twiddleImag * stepReal
                    twiddleReal = nextTwiddleReal
                }
            }
            size = size shl 1
        }
    }

    companion object {
        /**
         * The percentile indices 10 and 58 in emit assume exactly 64 bars.
         */
        const val BAR_COUNT = 64
        /**
         * FFT_SIZE must be a power of two for fftInPlace; at 48 kHz, a bin is 23.4 Hz wide and a
         * hop is 21.3 ms.
         */
        private const val FFT_SIZE = 2048
        private const val HOP_SIZE = FFT_SIZE / 2
        private const val DEFAULT_SAMPLE_RATE = 44_100
        private const val MAX_ANALYSIS_SAMPLE_RATE = 48_000
        private const val MIN_DB = -64f
        private const val MAX_DB = -10f
        private const val STARTUP_SIGNAL_DB = -72f
        private const val STARTUP_CALIBRATION_FRAMES = 12
        private const val MIN_FREQUENCY = 45f
        private const val MAX_FREQUENCY = 18_000f
        private val warmUpStarted = AtomicBoolean(false)

        /**
         * compareAndSet lets this run at most once per process. It feeds a throwaway analyzer four
         * buffers of 4096 stereo 16-bit frames of a sine at 48 kHz. Their RMS is about -19 dBFS,
         * above the silence gate, so the full pipeline runs: 3 analyses in the first pass and 4 in
         * each later pass.
         */
        fun warmUp() {
            if (!warmUpStarted.compareAndSet(false, true)) return
            val analyzer = PcmSpectrumAnalyzer { _, _ -> }
            analyzer.configure(MAX_ANALYSIS_SAMPLE_RATE, 2, AudioFormat.ENCODING_PCM_16BIT)
            val sampleCount = 4096
            val pcm = ByteBuffer.allocate(sampleCount * 2 * 2).order(ByteOrder.LITTLE_ENDIAN)
            repeat(sampleCount) { frame ->
                val sample = (sin(2.0 * PI * 440.0 * frame / MAX_ANALYSIS_SAMPLE_RATE) * 5_000)
                    .toInt()
                    .toShort()
                pcm.putShort(sample)
                pcm.putShort(sample)
            }
            repeat(4) { pass ->
                pcm.flip()
                // Timestamps step by 4096 frames, which is 85333 µs per pass.
                analyzer.feed(pcm, pass * sampleCount * C.MICROS_PER_SECOND / MAX_ANALYSIS_SAMPLE_RATE)
                // The 16-bit path reads through a view and leaves the position unchanged, so the
                // buffer is reopened to full capacity and rewound here before being rewritten.
                pcm.position(pcm.limit())
                pcm.limit(pcm.capacity())
                pcm.rewind()
                // The next pass uses a pitch raised by 37 Hz; the refill made after the last pass
                // is never fed.
                repeat(sampleCount) { frame ->
                    val sample = (sin(2.0 * PI * (440.0 + pass * 37.0) * frame / MAX_ANALYSIS_SAMPLE_RATE) * 5_000)
                        .toInt()
                        .toShort()
                    pcm.putShort(sample)
                    pcm.putShort(sample)
                }
            }
        }
    }
}
