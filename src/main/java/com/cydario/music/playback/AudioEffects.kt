/*
 * Keeps an equalizer, bass boost and virtualizer bound to one audio session and mirrors the
 * equalizer's settings into an observable EqState. Each equalizer setter writes to the live effect
 * when one is attached. Otherwise it updates only the state, so the UI still works before playback
 * starts. In both paths choices are stored in Prefs. attach creates the effects and replays the
 * saved preset and strengths, then publishState reads the device's real band layout.
 */
package com.cydario.music.playback

import android.content.Context
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import android.util.Log
import com.cydario.music.util.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** EQ / BassBoost / Virtualizer attached to an audio session. */
class AudioEffects(private val context: Context) {

    companion object {
        /**
         * Band layout shown before any effect is attached, and the per-band fallback when the
         * device will not report a center frequency.
         */
        private val DEFAULT_FREQUENCIES_HZ = listOf(60, 230, 910, 3_600, 14_000)
        /**
         * ORIGINAL_PRESET means all bands at 0 with the equalizer switched off. FLAT_PRESET also
         * zeroes the bands but keeps the caller's enabled choice. CUSTOM_PRESET names levels
         * edited by hand.
         */
        const val ORIGINAL_PRESET = "原始音效"
        const val FLAT_PRESET = "平直"
        const val CUSTOM_PRESET = "自定义"
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<EqState> = _state.asStateFlow()

    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var virtualizer: Virtualizer? = null

    /**
     * -1 means no session yet; attach compares against it to skip repeated attachment.
     */
    private var currentSession: Int = -1

    /** Attach / re-attach effects to the player's audio session. */
    fun attach(audioSessionId: Int) {
        // Re-attaching the same session is a no-op only while an equalizer exists, so a session
        // whose first attempt failed is tried again.
        if (audioSessionId == currentSession && equalizer != null) return
        currentSession = audioSessionId
        release()
        try {
            equalizer = Equalizer(0, audioSessionId)
            val prefs = Prefs.get(context)
            // The equalizer must be assigned before this call so that applyPreset takes its live
            // branch and pushes the saved levels into the effect.
            applyPreset(Prefs.eqPresetName(prefs), Prefs.eqEnabled(prefs))
            // Bass boost and virtualizer are optional: if either cannot be created its field stays
            // null and the equalizer still works. Strengths are clamped to 0..1000 before the
            // Short conversion.
            bassBoost = runCatching {
                BassBoost(0, audioSessionId).apply {
                    setEnabled(prefs.getBoolean("bass_enabled", false))
                    setStrength(prefs.getInt("bass_strength", 200).coerceIn(0, 1000).toShort())
                }
            }.onFailure {
                Log.i("AudioEffects", "BassBoost unavailable", it)
            }.getOrNull()
            virtualizer = runCatching {
                Virtualizer(0, audioSessionId).apply {
                    setEnabled(prefs.getBoolean("v_enabled", false))
                    setStrength(prefs.getInt("v_strength", 200).coerceIn(0, 1000).toShort())
                }
            }.onFailure {
                Log.i("AudioEffects", "Virtualizer unavailable", it)
            }.getOrNull()
            // Republishes from the device even if applyPreset failed, so the state shows the real
            // band count and range.
            publishState(Prefs.eqPresetName(prefs))
        } catch (t: Throwable) {
            Log.w("AudioEffects", "attach failed", t)
            _state.value = _state.value.copy(available = true, sessionAttached = false)
        }
    }

    fun release() {
        // Each release is wrapped separately so one failing effect does not stop the others from
        // being freed and nulled.
        runCatching { equalizer?.release() }
        equalizer = null
        runCatching { bassBoost?.release() }
        bassBoost = null
        runCatching { virtualizer?.release() }
        virtualizer = null
    }

    fun setEnabled(enabled: Boolean) {
        val prefs = Prefs.get(context)
        // Turning the equalizer on while on ORIGINAL_PRESET renames the preset to FLAT_PRESET,
        // because ORIGINAL implies disabled. Band levels are not touched here.
        val presetName = if (enabled && _state.value.presetName == ORIGINAL_PRESET) {
            FLAT_PRESET
        } else {
            _state.value.presetName
        }
        Prefs.setEqEnabled(prefs, enabled)
        Prefs.setEqPresetName(prefs, presetName)
        // Without an equalizer only Prefs and the published state change. attach applies the
        // stored setting later.
        val eq = equalizer ?: run {
            _state.value = _state.value.copy(
                enabled = enabled,
                presetName = presetName
            )
            return
        }
        val result = runCatching { eq.setEnabled(enabled) }.onFailure { Log.w("AudioEffects", "setEnabled", it) }
        // State changes only if the device accepted the call, and it reads back eq.enabled rather
        // than the argument.
        if (result.isSuccess) {
            _state.value = _state.value.copy(enabled = eq.enabled, presetName = presetName)
        }
    }

    /**
     * Any manual band edit switches the preset to CUSTOM_PRESET and enables the equalizer. With
     * persist false nothing is saved, and commitBandLevels can save the levels later in one write.
     */
    fun setBandLevel(band: Int, millibels: Int, persist: Boolean = true) {
        val eq = equalizer
        if (eq == null) {
            val current = _state.value
            if (band !in current.bandLevels.indices) return
            // Clamps to the range last published. For example, with a range of -1500..1500 a
            // request of 2000 stores 1500.
            val clamped = millibels.coerceIn(current.minBandLevel, current.maxBandLevel)
            val levels = current.bandLevels.toMutableList().also { it[band] = clamped }
            val prefs = Prefs.get(context)
            Prefs.setEqEnabled(prefs, true)
            Prefs.setEqPresetName(prefs, CUSTOM_PRESET)
            _state.value = current.copy(
                enabled = true,
                bandLevels = levels,
                presetName = CUSTOM_PRESET
            )
            if (persist) savePreset(CUSTOM_PRESET, levels)
            return
        }
        try {
            // Bands outside the device's count are ignored silently. The bounds come from the
            // device's Short range, so the clamped value fits the Short conversion below.
            if (band !in 0 until eq.numberOfBands) return
            val bounds = eq.bandLevelRange
            val safe = millibels.coerceIn(bounds[0].toInt(), bounds[1].toInt())
            eq.setBandLevel(band.toShort(), safe.toShort())
            if (!eq.enabled) {
                eq.setEnabled(true)
                Prefs.setEqEnabled(Prefs.get(context), true)
            }
            // Levels are read back from the device rather than reusing the request, so the state
            // shows what the effect applied.
            val levels = readLevels()
            _state.value = _state.value.copy(enabled = eq.enabled, bandLevels = levels, presetName = CUSTOM_PRESET)
            Prefs.setEqPresetName(Prefs.get(context), CUSTOM_PRESET)
            if (persist) savePreset(CUSTOM_PRESET, levels)
        } catch (e: Exception) {
            Log.w("AudioEffects", "setBandLevel", e)
        }
    }

    fun commitBandLevels() {
        // Uses the device's current levels when attached, otherwise the state's levels. An empty
        // list is not saved.
        val levels = equalizer?.let { readLevels() } ?: _state.value.bandLevels
        if (levels.isNotEmpty()) savePreset(CUSTOM_PRESET, levels)
    }

    /**
     * When detached this only saves to Prefs. attach applies the stored values later, with the
     * 0..1000 clamp.
     */
    fun setBass(enabled: Boolean, strength: Int) {
        bassBoost?.apply {
            setEnabled(enabled); setStrength(strength.toShort())
        }
        Prefs.get(context).edit()
            .putBoolean("bass_enabled", enabled)
            .putInt("bass_strength", strength).apply()
    }

    fun setVirtualizer(enabled: Boolean, strength: Int) {
        virtualizer?.apply {
            setEnabled(enabled); setStrength(strength.toShort())
        }
        Prefs.get(context).edit()
            .putBoolean("v_enabled", enabled)
            .putInt("v_strength", strength).apply()
    }

    /**
     * Returns the device's built-in preset names, or an empty list when detached or when listing
     * fails. At most 64 indices are probed, and names that are unreadable or blank are dropped.
     */
    fun availablePresets(): List<String> {
        val eq = equalizer ?: return emptyList()
        return runCatching {
            (0 until eq.numberOfPresets.toInt().coerceIn(0, 64)).mapNotNull {
                runCatching { eq.getPresetName(it.toShort()) }.getOrNull()
            }.filter { it.isNotBlank() }
        }.onFailure {
            Log.w("AudioEffects", "Unable to enumerate EQ presets", it)
        }.getOrDefault(emptyList())
    }

    fun applyPreset(name: String, enabled: Boolean = true) {
        val eq = equalizer ?: run {
            val current = _state.value
            // Saved lists are padded or cut to the current band count. For example, saved 300,-200
            // with 5 bands gives 300,-200,0,0,0. A name with nothing saved keeps the current
            // levels.
            val levels = when (name) {
                ORIGINAL_PRESET, FLAT_PRESET -> List(current.bands) { 0 }
                else -> loadPreset(name)?.let { preset ->
                    List(current.bands) { preset.getOrElse(it) { 0 } }
                } ?: current.bandLevels
            }
            // ORIGINAL_PRESET leaves the equalizer disabled whatever enabled says.
            val shouldEnable = name != ORIGINAL_PRESET && enabled
            Prefs.setEqPresetName(Prefs.get(context), name)
            Prefs.setEqEnabled(Prefs.get(context), shouldEnable)
            _state.value = current.copy(
                enabled = shouldEnable,
                bandLevels = levels,
                presetName = name
            )
            return
        }
        runCatching {
            when (name) {
                ORIGINAL_PRESET, FLAT_PRESET -> {
                    (0 until eq.numberOfBands).forEach { eq.setBandLevel(it.toShort(), 0) }
                }
                else -> {
                    // Saved levels are tried first, and any beyond the device's band count are
                    // skipped. If nothing is saved, the name is looked up among the device
                    // presets. A name found in neither place changes no levels.
                    loadPreset(name)?.let { bandLevels ->
                        bandLevels.forEachIndexed { i, millibels ->
                            if (i < eq.numberOfBands) eq.setBandLevel(i.toShort(), millibels.toShort())
                        }
                    } ?: availablePresets().indexOf(name).takeIf { it >= 0 }?.let { index ->
                        eq.usePreset(index.toShort())
                    }
                }
            }
            eq.setEnabled(if (name == ORIGINAL_PRESET) false else enabled)
            Prefs.setEqPresetName(Prefs.get(context), name)
            // Stores the device's actual enabled flag, which can differ from the request if the
            // effect refused it.
            Prefs.setEqEnabled(Prefs.get(context), eq.enabled)
            publishState(name)
        }.onFailure { Log.w("AudioEffects", "applyPreset", it) }
    }

    /**
     * Stored as comma-joined text under eq_custom_ plus the name, so [300, -200, 0] becomes
     * 300,-200,0. loadPreset splits it back and drops any piece that is not an integer.
     */
    private fun savePreset(name: String, levels: List<Int>) {
        Prefs.get(context).edit()
            .putString("eq_custom_$name", levels.joinToString(","))
            .apply()
    }

    private fun loadPreset(name: String): List<Int>? {
        return Prefs.get(context).getString("eq_custom_$name", null)
            ?.split(",")
            ?.mapNotNull { it.toIntOrNull() }
    }

    /** Sets every band to 0 dB and enables the equalizer. */
    fun resetToFlat() {
        applyPreset(FLAT_PRESET, enabled = true)
    }

    /** Disable EQ but keep the effect object attached. */
    fun restoreOriginal() {
        applyPreset(ORIGINAL_PRESET, enabled = false)
    }

    /**
     * Rebuilds the whole EqState from the device and does nothing when detached. If any read
     * fails, the previous state is kept.
     */
    private fun publishState(presetName: String = _state.value.presetName) {
        val eq = equalizer ?: return
        runCatching {
            // The band count is capped at 32. The level range falls back to -1500..1500 if the
            // device returns fewer than two values.
            val bandCount = eq.numberOfBands.toInt().coerceIn(0, 32)
            val levelRange = eq.bandLevelRange
            val rawMin = levelRange.getOrNull(0)?.toInt() ?: -1500
            val rawMax = levelRange.getOrNull(1)?.toInt() ?: 1500
            // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz. A band whose read
            // fails uses the default frequency at the same index, or 0.
            val centerFrequenciesHz = List(bandCount) { band ->
                runCatching { eq.getCenterFreq(band.toShort()).toInt() / 1000 }
                    .getOrElse { DEFAULT_FREQUENCIES_HZ.getOrElse(band) { 0 } }
            }
            // Levels are padded with 0 up to bandCount and clamped into the reported range.
            val levels = readLevels().let { detected ->
                List(bandCount) {
                    detected.getOrElse(it) { 0 }.coerceIn(rawMin, rawMax)
                }
            }
            _state.value = EqState(
                available = true,
                sessionAttached = true,
                enabled = runCatching { eq.enabled }.getOrElse { _state.value.enabled },
                bands = bandCount,
                bandLevels = levels,
                bandFrequenciesHz = centerFrequenciesHz,
                minBandLevel = rawMin,
                maxBandLevel = rawMax,
                presetName = presetName
            )
        }.onFailure { Log.w("AudioEffects", "Unable to read EQ capabilities", it) }
    }

    private fun readLevels(): List<Int> {
        val eq = equalizer ?: return emptyList()
        return runCatching {
            val bandCount = eq.numberOfBands.toInt().coerceIn(0, 32)
            // A band whose read fails reports 0 instead of being dropped, so the list length
            // matches the band count.
            List(bandCount) { band -> runCatching { eq.getBandLevel(band.toShort()).toInt() }.getOrDefault(0) }
        }.getOrDefault(emptyList())
    }

    private fun initialState(): EqState {
        val prefs = Prefs.get(context)
        val presetName = Prefs.eqPresetName(prefs)
        // Only CUSTOM_PRESET restores saved levels here. Every other preset starts with all five
        // bands at 0 until attach reads the device.
        val savedLevels = if (presetName == CUSTOM_PRESET) loadPreset(CUSTOM_PRESET) else null
        val bandCount = DEFAULT_FREQUENCIES_HZ.size
        return EqState(
            available = true,
            enabled = Prefs.eqEnabled(prefs),
            bands = bandCount,
            bandLevels = List(bandCount) { index -> savedLevels?.getOrElse(index) { 0 } ?: 0 },
            bandFrequenciesHz = DEFAULT_FREQUENCIES_HZ,
            presetName = presetName
        )
    }
}
