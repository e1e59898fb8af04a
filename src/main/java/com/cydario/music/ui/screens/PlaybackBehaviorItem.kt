/*
 * Shows a collapsible settings card whose summary gives the app volume as a whole percentage, plus
 * a marker when persistent playback is on, and whose body passes the same state holders to
 * PlaybackBehaviorOptionsContent.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cydario.music.ui.AppViewModel

@Composable
internal fun LazyItemScope.PlaybackBehaviorItem(
    playbackBehaviorExpanded: MutableState<Boolean>,
    appVolume: MutableState<Float>,
    persistentPlayback: MutableState<Boolean>,
    vm: AppViewModel,
) {
    // toInt truncates rather than rounds, so a volume of 0.755 becomes 75.5 and then "75%".
    val summary = "${(appVolume.value * 100).toInt()}%${if (persistentPlayback.value) " · 常驻" else ""}"
    val expanded = playbackBehaviorExpanded.value
    // The key is the state holder, so the toggle lambda is rebuilt only when a different
    // MutableState is passed in.
    val onToggle = remember(playbackBehaviorExpanded) {
        { playbackBehaviorExpanded.value = !playbackBehaviorExpanded.value }
    }
    ExpandableSettingsCard(title = "音量与后台播放", summary = summary, expanded = expanded, onToggle = onToggle) {
        PlaybackBehaviorOptionsContent(vm, appVolume, persistentPlayback)
    }
}
