/*
 * Turns Android Visualizer captures into display data: the waveform callback derives loudness,
 * onset, a rhythm level and a decaying impact value, while the FFT callback maps bins onto 64
 * dB-scaled, smoothed bars and passes them to publishSpectrum. attach binds to a playback session
 * and, if no bars arrive within 650 ms, falls back to the global output mix (session 0);
 * reattachIfNeeded and restartForPlayback rebuild the capture on demand. publishSpectrum drops
 * frames while paused, holds them back during a track handoff, and blends them from a snapshot
 * during a transition. The transition fields share one lock, and a generation counter lets a newer
 * handoff or a cancel stop an older fade loop.
 */
package com.cydario.music.playback

import android.media.audiofx.Visualizer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Real FFT spectrum analyzer from Android [Visualizer].
 * Captures the playing session by session id, or the global output mix.
 * Emits normalized dB-scaled magnitudes.
 */
class VisualizerHolder {
    /**
     * Runs both the delayed mix fallback and the handoff fade frames, so release clearing all its
     * callbacks stops both.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var visualizer: Visualizer? = null

    /**
     * Starts as all zeros; release also resets to zeros, while clearDisplay and pauseCapture reset
     * to the 0.003 idle floor.
     */
    private val _spectrum = MutableStateFlow(FloatArray(BAR_COUNT))
    val spectrum: StateFlow<FloatArray> = _spectrum

    /** True when Visualizer is delivering spectrum bars. */
    private val _hasData = MutableStateFlow(false)
    val hasData: StateFlow<Boolean> = _hasData

    /** Rolling onset strength. */
    private val _rhythm = MutableStateFlow(0f)
    val rhythm: StateFlow<Float> = _rhythm

    /** Short transient energy. */
    private val _impact = MutableStateFlow(0f)
    val impact: StateFlow<Float> = _impact

    private val listener = object : Visualizer.OnDataCaptureListener {
        // Per-bar smoothed levels that carry over between FFT captures; nothing here resets them,
        // so they persist across reattaches.
        private val smooth = FloatArray(BAR_COUNT)
        private var previousEnergy = 0f
        private var rhythm = 0f
        private var impact = 0f
        private var energyFloor = 0.02f

        override fun onWaveFormDataCapture(
            viz: Visualizer,
            waveform: ByteArray,
            samplingRate: Int,
        ) {
            // Samples are unsigned 8-bit centred on 128, so byte 0x80 is silence and each sample
            // maps to about -1..1 before squaring.
            if (waveform.isEmpty()) return

            var sumSquares = 0f
            for (b in waveform) {
                val sample = (b.toInt() and 0xff) - 128
                val normalized = sample / 128f
                sumSquares += normalized * normalized
            }

            val rms = sqrt(sumSquares / waveform.size).coerceIn(0f, 1f)
            val onset = (rms - previousEnergy).coerceAtLeast(0f)
            previousEnergy = rms
            // The floor is updated before beatGate uses it. It is a slow moving average that takes
            // 3.5% of each new RMS, so beatGate measures loudness above the recent level rather
            // than absolute level.
            energyFloor = energyFloor * 0.965f + rms * 0.035f

            val beatGate = (rms - energyFloor).coerceAtLeast(0f)
            // Onset has twice the weight of the gate. For example, an onset of 0.1 and a gate of
            // 0.05 give 0.13 + 0.52 = 0.65.
            val rhythmTarget = (beatGate * 2.6f + onset * 5.2f).coerceIn(0f, 1f)
            rhythm = when {
                // Rises fast, covering 78% of the gap per capture, and falls slowly at 14%, so the
                // value holds between beats.
                rhythmTarget > rhythm -> rhythm + (rhythmTarget - rhythm) * 0.78f
                else -> rhythm + (rhythmTarget - rhythm) * 0.14f
            }.coerceIn(0f, 1f)

            val transientTarget = (onset * 18f + beatGate * 1.2f).coerceIn(0f, 1f)
            // Peak hold: a new transient replaces the value only if it is larger, otherwise the
            // value decays to 54% per capture, e.g. 1.0, 0.54, 0.29.
            impact = transientTarget
                .coerceAtLeast(impact * 0.54f)
                .coerceIn(0f, 1f)

            _rhythm.value = rhythm
            _impact.value = impact
        }

        override fun onFftDataCapture(viz: Visualizer, fft: ByteArray, samplingRate: Int) {
            if (fft.size < 8) return

            // fft[0] = DC real, fft[1] = Nyquist real, pairs after = real/imag per bin
            val binCount = (fft.size / 2 - 1).coerceAtLeast(1)
            val out = FloatArray(BAR_COUNT)

            for (i in 0 until BAR_COUNT) {
                // Bars start at bin 1, so the DC/Nyquist pair in fft[0..1] is never read; bin k
                // reads fft[2k] and fft[2k+1].
                val binIndex = fftBinForBar(i, binCount)
                val re = binIndex * 2
                val im = re + 1
                if (im >= fft.size) continue
                val real = fft[re].toFloat()
                val imag = fft[im].toFloat()
                // FFT bytes are signed, so each component lies in -128..127 and the magnitude lies
                // in roughly 0..1.41 after dividing by 128.
                val magnitude = hypot(real, imag) / 128f

                // Log dB scale
                val db = 20f * log10(magnitude.coerceAtLeast(1e-4f))
                // Maps -52 dB..0 dB onto 0..1. A magnitude of 0.01 gives -40 dB and (12/52) ≈
                // 0.23; anything at or below -52 dB, including the 1e-4 floor at -80 dB, becomes
                // 0.
                val normalized = ((db + 52f) / 52f).coerceIn(0f, 1f)
                val shaped = normalized.pow(1.08f).coerceIn(0.003f, 1f)

                // Fast attack (70% of the gap) and slow release (11%) keep peaks visible while
                // avoiding flicker.
                val attack = when {
                    shaped > smooth[i] -> 0.70f
                    else -> 0.11f
                }
                smooth[i] += (shaped - smooth[i]) * attack
                // The 0.003 floor matches idleSpectrum, so an idle display and a silent capture
                // look the same.
                smooth[i] = smooth[i].coerceIn(0.003f, 1f)
                out[i] = smooth[i]
            }

            publishSpectrum(out)
        }
    }

    fun attach(audioSessionId: Int) {
        // Tears down any previous capture and resets the display before rebinding.
        release()
        usingMix = false
        lastSessionId = audioSessionId
        lastAttachTime = SystemClock.elapsedRealtime()
        // The session id is recorded even when it is not positive, so a later reattachIfNeeded
        // with no visualizer falls through to the output mix.
        if (audioSessionId <= 0 || broken) return
        if (!createVisualizer(audioSessionId)) return
        // The fallback is armed only when the session capture was created; a failed create leaves
        // recovery to reattachIfNeeded.
        scheduleMixFallback()
    }

    /** Re-attaches when no spectrum data has arrived yet. */
    fun reattachIfNeeded() {
        if (_hasData.value || broken) return
        val sinceLast = SystemClock.elapsedRealtime() - lastAttachTime
        // Gives a live visualizer ATTACH_RETRY_MS (450 ms) to start delivering before it is
        // replaced.
        if (visualizer != null && sinceLast < ATTACH_RETRY_MS) return
        when {
            usingMix -> attachOutputMix()
            lastSessionId > 0 -> attach(lastSessionId)
            else -> attachOutputMix()
        }
    }

    fun restartForPlayback() {
        if (broken) return
        when {
            usingMix -> attachOutputMix()
            else -> attach(lastSessionId.takeIf { it > 0 } ?: FIXED_SESSION)
        }
    }

    /** Session 0 = global output mix capture. */
    fun attachOutputMix() {
        // Does nothing while bars are flowing, so restartForPlayback in mix mode cannot rebuild a
        // capture that is already delivering.
        if (_hasData.value || broken) return
        release()
        usingMix = true
        lastAttachTime = SystemClock.elapsedRealtime()
        createVisualizer(0)
    }

    fun currentSessionId(): Int = lastSessionId

    /**
     * Returns the shared idleSpectrum array itself rather than a copy when no data has arrived.
     */
    fun currentDisplay(): FloatArray = if (_hasData.value) _spectrum.value else idleSpectrum

    fun release() {
        mainHandler.removeCallbacksAndMessages(null)
        runCatching { visualizer?.setEnabled(false) }
        runCatching { visualizer?.release() }
        visualizer = null
        mixFallbackScheduled = false
        cancelSpectrumTransition()
        _hasData.value = false
        _spectrum.value = FloatArray(BAR_COUNT)
        _rhythm.value = 0f
        _impact.value = 0f
    }

    /**
     * Prevents stacking several delayed fallbacks when attach is called repeatedly.
     */
    private var mixFallbackScheduled = false
    @Volatile
    private var lastSessionId = -1
    private var usingMix = false

    private fun scheduleMixFallback() {
        if (mixFallbackScheduled || broken) return
        mixFallbackScheduled = true
        mainHandler.postDelayed({
            mixFallbackScheduled = false
            // Falls back only if the session capture still has not produced a frame after
            // MIX_FALLBACK_MS.
            if (!_hasData.value && !broken) {
                attachOutputMix()
            }
        }, MIX_FALLBACK_MS)
    }

    private fun createVisualizer(audioSessionId: Int): Boolean {
        return try {
            // The capture size is set before enabling, as Visualizer rejects size changes while
            // enabled. The two true flags request both waveform and FFT callbacks at the chosen
            // rate.
            visualizer = Visualizer(audioSessionId).apply {
                captureSize = preferredCaptureSize()
                setDataCaptureListener(
                    listener,
                    preferredCaptureRate(),
                    true,
                    true,
                )
                enabled = true
            }
            true
        } catch (t: Throwable) {
            // Any failure leaves visualizer null, which lets reattachIfNeeded retry without
            // waiting for ATTACH_RETRY_MS.
            visualizer = null
            handleAttachFailure(audioSessionId, t)
            false
        }
    }

    @Volatile
    private var lastAttachTime = 0L

    private fun handleAttachFailure(audioSessionId: Int, t: Throwable) {
        // Only missing native or class support marks the holder broken, which blocks every later
        // attach. Permission and state errors are just logged, so a later attach can retry.
        // SecurityException matches before the broader RuntimeException branch.
        when (t) {
            is SecurityException -> {
                Log.w(TAG, "Visualizer attach deferred for session $audioSessionId", t)
            }
            is IllegalStateException, is RuntimeException -> {
                Log.w(TAG, "Visualizer attach deferred for session $audioSessionId", t)
            }
            is UnsatisfiedLinkError, is NoClassDefFoundError -> {
                broken = true
                Log.w(TAG, "Visualizer is not available on this device", t)
            }
            else -> {
                Log.w(TAG, "Visualizer attach failed for session $audioSessionId", t)
            }
        }
    }

    private fun preferredCaptureSize(): Int {
        return Visualizer.getCaptureSizeRange().let { range ->
            range.getOrNull(1)
                ?: range.getOrNull(0)
                ?: 128
        }
    }

    private fun preferredCaptureRate(): Int {
        val max = Visualizer.getMaxCaptureRate()
        return if (max > 0) {
            // Capture rates are in milliHertz, so this uses the device maximum when it is below 20
            // Hz and otherwise caps it at 60 Hz; 20 Hz is used when no maximum is reported.
            if (max < 20_000) max else min(max, 60_000)
        } else {
            20_000
        }
    }

    /**
     * Snapshot to blend from; null means captured bars are shown unblended.
     */
    private var spectrumTransitionFrom: FloatArray? = null
    private var spectrumTransitionStartMs = 0L
    private var spectrumTransitionDurationMs = 0L
    private val spectrumTransitionLock = Any()
    private var trackHandoffActive = false
    /**
     * Incremented by every handoff and cancel; a fade loop continues only while its token still
     * equals this value.
     */
    private var trackHandoffGeneration = 0L
    /**
     * The latest frame captured during a handoff fade-out, published once the fade ends.
     */
    private var trackHandoffPending: FloatArray? = null

    fun beginSpectrumTransition(settleMs: Long, durationMs: Long) {
        if (!_hasData.value) return
        val now = SystemClock.elapsedRealtime()
        synchronized(spectrumTransitionLock) {
            spectrumTransitionFrom = _spectrum.value.copyOf()
            // Frames that arrive before the settle delay ends are dropped by publishSpectrum,
            // freezing the display; the blend then runs for durationMs, clamped to at least 1 ms.
            spectrumTransitionStartMs = now + settleMs.coerceAtLeast(0L)
            spectrumTransitionDurationMs = durationMs.coerceAtLeast(1L)
        }
    }

    /**
     * Fades the visualizer to idle, holding incoming spectra until the fade-out ends,
     * then blends FFT output in from the idle spectrum.
     */
    fun beginTrackSpectrumHandoff(fadeOutMs: Long, fadeInMs: Long) {
        if (!_hasData.value) return
        val start = SystemClock.elapsedRealtime()
        val handoffToken: Long
        val fadeFrom: FloatArray
        synchronized(spectrumTransitionLock) {
            trackHandoffGeneration++
            trackHandoffActive = true
            // Clears any plain transition so the handoff alone controls what is shown until its
            // fade-out ends.
            trackHandoffPending = null
            spectrumTransitionFrom = null
            spectrumTransitionStartMs = 0L
            spectrumTransitionDurationMs = 0L
            handoffToken = trackHandoffGeneration
            fadeFrom = _spectrum.value.copyOf()
        }

        val fadeOut = fadeOutMs.coerceAtLeast(1L)

        mainHandler.post(object : Runnable {
            override fun run() {
                val now = SystemClock.elapsedRealtime()
                val progress = ((now - start).toFloat() / fadeOut).coerceIn(0f, 1f)
                // Smoothstep easing: a progress of 0.25 gives 0.156 and 0.5 gives 0.5, so the fade
                // starts and ends gently.
                val eased = progress * progress * (3f - 2f * progress)
                val blended = FloatArray(BAR_COUNT) { i ->
                    val from = fadeFrom.getOrElse(i) { idleSpectrum[i] }
                    from + (idleSpectrum[i] - from) * eased
                }

                var pending: FloatArray? = null
                synchronized(spectrumTransitionLock) {
                    // A newer handoff or a cancel has replaced this one, so this loop stops
                    // without writing anything.
                    if (handoffToken != trackHandoffGeneration) return
                    if (progress >= 1f) {
                        trackHandoffActive = false
                        pending = trackHandoffPending
                        trackHandoffPending = null
                        // The fade-in is set up as a normal transition from idle starting now, so
                        // publishSpectrum blends the next captured frames upward over fadeInMs.
                        spectrumTransitionFrom = idleSpectrum.copyOf()
                        spectrumTransitionStartMs = SystemClock.elapsedRealtime()
                        spectrumTransitionDurationMs = fadeInMs.coerceAtLeast(1L)
                    }
                }

                // While paused the fade keeps running, but the idle display set by pauseCapture is
                // left untouched.
                if (!paused) {
                    _hasData.value = true
                    _spectrum.value = blended
                }

                when {
                    // About 60 frames per second until the fade-out completes.
                    progress < 1f -> mainHandler.postDelayed(this, 16L)
                    // The frame held during the fade is shown at once; at this moment the fade-in
                    // is near progress 0, so it appears almost idle.
                    pending != null -> publishSpectrum(pending!!)
                }
            }
        })
    }

    private fun cancelSpectrumTransition() {
        synchronized(spectrumTransitionLock) {
            trackHandoffGeneration++
            trackHandoffActive = false
            trackHandoffPending = null
            spectrumTransitionFrom = null
            spectrumTransitionStartMs = 0L
            spectrumTransitionDurationMs = 0L
        }
    }

    fun publishSpectrum(values: FloatArray) {
        if (paused) return
        val now = SystemClock.elapsedRealtime()
        val display = synchronized(spectrumTransitionLock) {
            // During a handoff fade-out, captured frames only replace the pending one.
            if (trackHandoffActive) {
                trackHandoffPending = values.copyOf()
                return
            }
            val from = spectrumTransitionFrom
            when {
                from == null -> values.copyOf()
                // Still inside the settle delay, so the current display is kept.
                now < spectrumTransitionStartMs -> return
                else -> {
                    val progress = ((now - spectrumTransitionStartMs).toFloat() /
                        spectrumTransitionDurationMs.coerceAtLeast(1L)).coerceIn(0f, 1f)
                    val eased = progress * progress * (3f - 2f * progress)
                    val blended = FloatArray(BAR_COUNT) { i ->
                        val prev = from.getOrElse(i) { 0.003f }
                        val next = values.getOrElse(i) { 0.003f }
                        prev + (next - prev) * eased
                    }
                    // Once the blend completes, later frames are shown unblended.
                    if (progress >= 1f) {
                        spectrumTransitionFrom = null
                        spectrumTransitionStartMs = 0L
                        spectrumTransitionDurationMs = 0L
                    }
                    blended
                }
            }
        }

        // paused is checked again because pauseCapture may run while the lock is held, and must
        // not be overwritten with live data.
        if (paused) return
        _hasData.value = true
        _spectrum.value = display
    }

    /**
     * Unlike release, this keeps the visualizer attached, so the next captured frame turns hasData
     * back on.
     */
    fun clearDisplay() {
        cancelSpectrumTransition()
        _hasData.value = false
        _spectrum.value = idleSpectrum.copyOf()
        _rhythm.value = 0f
        _impact.value = 0f
    }

    fun pauseCapture() {
        // The visualizer keeps capturing: FFT frames are dropped in publishSpectrum, but the
        // waveform callback still updates rhythm and impact.
        paused = true
        cancelSpectrumTransition()
        _hasData.value = false
        _spectrum.value = idleSpectrum.copyOf()
    }

    fun resumeCapture() {
        paused = false
    }

    /**
     * Set only by handleAttachFailure for linkage errors; nothing here resets it.
     */
    @Volatile
    var broken = false
        private set
    @Volatile
    private var paused = false

    /** Maps a bar index to an FFT bin along a power curve, so low bars get finer resolution. */
    private fun fftBinForBar(bar: Int, maxBin: Int): Int {
        // t runs from 0 to 63/64. For example, with maxBin 511, bar 0 maps to bin 1 and bar 32
        // maps to 1 + 0.5^1.72 × 510 ≈ bin 155, so the lower half of the bars covers about the
        // first third of the bins.
        val t = bar.toFloat() / BAR_COUNT
        val exp = t.pow(1.72f)
        return (1f + exp * (maxBin - 1f)).toInt().coerceIn(1, maxBin)
    }

    companion object {
        private const val TAG = "VisualizerHolder"
        const val BAR_COUNT = 64
        /** Session used by [restartForPlayback] when no positive session id is known. */
        const val FIXED_SESSION = 10001
        private const val MIX_FALLBACK_MS = 650L
        private const val ATTACH_RETRY_MS = 450L

        /**
         * Shared template for the idle display; callers that store it copy it first, apart from
         * currentDisplay.
         */
        private val idleSpectrum = FloatArray(BAR_COUNT) { 0.003f }
    }
}
