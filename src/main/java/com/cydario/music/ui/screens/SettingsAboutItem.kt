/*
 * Renders one collapsible "About" card inside a lazy settings list, showing the app version, a
 * fixed description of the audio engine and the currently selected output mode. The caller owns
 * both pieces of state, expansion and output mode, and passes them in as MutableState. Toggling
 * the card therefore writes back to the caller's flag, and a mode change made elsewhere updates
 * the label shown here.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.cydario.music.playback.AudioOutputMode

// "About" entry of the settings list: version info, audio engine details and the selected output mode.
@Composable
internal fun LazyItemScope.SettingsAboutItem(
    versionName: String,
    aboutExpanded: MutableState<Boolean>,
    audioOutputMode: MutableState<AudioOutputMode>
) {
    val summary = "\u7248\u672c $versionName"
    // Reading the value during composition makes this item recompose whenever the caller's
    // expansion flag changes.
    val expanded = aboutExpanded.value
    // The toggle is remembered per aboutExpanded instance, so the card gets the same callback
    // across recompositions. Each click flips the shared flag, for example from false to true.
    val onClick = remember(aboutExpanded) { { aboutExpanded.value = !aboutExpanded.value } }
    ExpandableSettingsCard("\u5173\u4e8e", summary, expanded, onClick) {
        Text(
            text = "Cydario 音乐\n版本 $versionName",
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.outline,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            text = "音频引擎",
            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )
        Text(
            text = "Media3 1.9.0 + FFmpeg 1.9.0",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = "支持 32-bit float Hi-Res PCM、Android Direct/Offload，以及原生 AAudio 独占请求和 USB DAC 定向输出。直通或独占模式会旁路均衡器、ReplayGain、变速与交叉淡化，减少对 PCM 的主动处理；设备拒绝独占或不支持当前格式时会自动回退 AudioTrack，保证正常播放。",
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall
        )
        // Reading audioOutputMode.value here refreshes this line whenever the selected mode
        // changes, and the mode's label is shown as-is.
        Text(
            text = "当前选择：${audioOutputMode.value.label}",
            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
