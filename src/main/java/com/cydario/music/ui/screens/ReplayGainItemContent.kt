/*
 * Shows the ReplayGain entry as an expandable card summarising the current mode. Its body is
 * ReplayGainOptionsContent, which shares the same rgMode state, so a choice made inside updates
 * this summary.
 */
package com.cydario.music.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ReplayGainItemContent(
    private val replayGainExpanded: MutableState<Boolean>,
    private val rgMode: MutableState<String>,
    private val prefs: SharedPreferences
) {

    @Composable
    public operator fun LazyItemScope.invoke() {
        // Any value other than "track" or "album", including "off" or an unrecognised stored
        // string, shows the off label.
        val label = when (rgMode.value) {
            "track" -> "曲目增益"
            "album" -> "专辑增益"
            else -> "关闭"
        }
        ExpandableSettingsCard(
            title = "重放增益 ReplayGain",
            summary = label,
            expanded = replayGainExpanded.value,
            onToggle = { replayGainExpanded.value = !replayGainExpanded.value }
        ) {
            with(ReplayGainOptionsContent(prefs, rgMode)) {
                // Runs the options composable with the card content lambda's receiver as its
                // scope.
                this@ExpandableSettingsCard.invoke()
            }
        }
    }
}
