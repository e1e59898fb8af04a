/*
 * Edits the audio effects through controls that read one state flow. EqualizerScreen draws the
 * switch, presets and band sliders from audioEffects' state. Each control writes back through an
 * effects method and then shows whatever the flow reports next. Band drags apply without saving
 * until the drag ends. The bass boost and virtualizer rows are seeded once from Prefs and then
 * keep their own state, handing every change to setBass or setVirtualizer.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cydario.music.playback.AudioEffects
import com.cydario.music.ui.AppViewModel
import com.cydario.music.util.Prefs

/**
 * Equalizer over the player's audio session: on/off, presets, one slider per band (saved once the
 * drag ends, through CommitBandLevels), bass boost and virtualizer with their strengths.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EqualizerScreen(vm: AppViewModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val effects = vm.audioEffects
    val eq by effects.state.collectAsStateWithLifecycle()
    // Prefs are fetched once for the screen's lifetime.
    val prefs = remember { Prefs.get(vm.getApplication()) }
    // One commit callback per effects instance, so every band slider shares the same finish
    // action.
    val commit = remember(effects) { CommitBandLevels(effects) }
    Column(modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回") }
            Text("均衡器", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // The switch shows eq.enabled, so it moves only when the effects state reports the
            // change.
            Switch(checked = eq.enabled, onCheckedChange = effects::setEnabled, modifier = Modifier.semantics { contentDescription = "启用均衡器" })
        }
        FlowRow(Modifier.fillMaxWidth()) {
            // The list is rebuilt when sessionAttached changes, because availablePresets is read
            // only then; distinct keeps the first of any duplicate, so the three fixed presets
            // lead.
            val presets = remember(eq.sessionAttached) {
                (listOf(AudioEffects.ORIGINAL_PRESET, AudioEffects.FLAT_PRESET, AudioEffects.CUSTOM_PRESET) + effects.availablePresets()).distinct()
            }
            presets.forEach { name ->
                FilterChip(
                    selected = eq.presetName == name,
                    onClick = { effects.applyPreset(name) },
                    label = { Text(name) },
                    modifier = Modifier.padding(end = 8.dp),
                )
            }
        }
        // One row per band level; a band with no matching frequency is labelled 0 Hz.
        eq.bandLevels.forEachIndexed { band, level ->
            val hz = eq.bandFrequenciesHz.getOrElse(band) { 0 }
            // Integer division: 3600 Hz shows as "3 kHz" and 999 Hz as "999 Hz".
            val label = if (hz >= 1000) "${hz / 1000} kHz" else "$hz Hz"
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The fixed 64 dp width keeps every slider the same length whatever its label.
                Text(label, Modifier.width(64.dp), style = MaterialTheme.typography.labelMedium)
                // Levels are millibels; the drag applies them unsaved and its end saves them once.
                Slider(
                    value = level.toFloat(),
                    onValueChange = { effects.setBandLevel(band, it.toInt(), persist = false) },
                    onValueChangeFinished = commit,
                    valueRange = eq.minBandLevel.toFloat()..eq.maxBandLevel.toFloat(),
                    modifier = Modifier.weight(1f).semantics { contentDescription = label },
                )
                // Example: 350 millibels shows "+3.5 dB", and −120 shows "-1.2 dB".
                Text("%+.1f dB".format(level / 100f), Modifier.width(64.dp), style = MaterialTheme.typography.labelSmall)
            }
        }
        // The Prefs values are read on every recomposition, but StrengthRow uses them only when
        // first composed.
        StrengthRow("低音增强", prefs.getBoolean("bass_enabled", false), prefs.getInt("bass_strength", 200), effects::setBass)
        StrengthRow("环绕虚拟化", prefs.getBoolean("v_enabled", false), prefs.getInt("v_strength", 200), effects::setVirtualizer)
    }
}

/** A switch and a 0..1000 strength slider for bass boost or the virtualizer. */
@Composable
private fun StrengthRow(title: String, initialEnabled: Boolean, initialStrength: Int, apply: (Boolean, Int) -> Unit) {
    // Unkeyed remember: later changes to initialEnabled or initialStrength are ignored.
    var enabled by remember { mutableStateOf(initialEnabled) }
    var strength by remember { mutableFloatStateOf(initialStrength.toFloat()) }
    Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        // Switching applies at once with the current strength, truncated to an integer.
        Switch(checked = enabled, onCheckedChange = { enabled = it; apply(it, strength.toInt()) }, modifier = Modifier.semantics { contentDescription = title })
    }
    // During a drag only the local strength changes; it is applied when the drag finishes. The
    // slider is disabled while the switch is off.
    Slider(
        value = strength,
        onValueChange = { strength = it },
        onValueChangeFinished = { apply(enabled, strength.toInt()) },
        valueRange = 0f..1000f,
        enabled = enabled,
    )
}
