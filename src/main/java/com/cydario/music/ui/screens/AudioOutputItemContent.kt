/*
 * Shows the audio-output entry of a lazy settings list as an expandable card, with the current
 * mode's label as its summary. The card body comes from AudioOutputSettingsContent. Expansion is
 * held in a MutableState owned by the caller, so toggling flips it and triggers recomposition.
 */
package com.cydario.music.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cydario.music.playback.AudioOutputMode
import com.cydario.music.playback.AudioOutputRuntimeInfo

internal class AudioOutputItemContent(
    private val audioOutputExpanded: MutableState<Boolean>,
    private val audioOutputMode: MutableState<AudioOutputMode>,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val audioRuntime: State<AudioOutputRuntimeInfo>
) {

    @Composable
    public operator fun LazyItemScope.invoke() {
        // Reading audioOutputMode.value here subscribes this item to mode changes, so the summary
        // follows any write to that state.
        val outputMode = audioOutputMode.value
        val label = outputMode.label
        ExpandableSettingsCard(
            title = "音频输出",
            summary = label,
            expanded = audioOutputExpanded.value,
            onToggle = { audioOutputExpanded.value = !audioOutputExpanded.value }
        ) {
            // Gets the same audioOutputMode and audioRuntime state objects that this card reads,
            // rather than copies of their values.
            with(AudioOutputSettingsContent(prefs, context, audioOutputMode, audioRuntime)) {
                // Qualified this selects the card content lambda's receiver, so Content() runs as
                // an extension on that scope.
                this@ExpandableSettingsCard.Content()
            }
        }
    }
}
