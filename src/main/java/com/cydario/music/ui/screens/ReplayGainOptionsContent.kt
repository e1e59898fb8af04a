/*
 * Lists the three ReplayGain modes as radio rows inside a column, followed by a fixed explanatory
 * note. Picking a mode writes it to the shared rgMode state, which drives the selection here and
 * the parent card's summary. It is also saved to SharedPreferences through
 * Prefs.setReplayGainMode, so the choice outlives this in-memory state.
 */
package com.cydario.music.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydario.music.util.Prefs

internal class ReplayGainOptionsContent(
    private val prefs: SharedPreferences,
    private val rgMode: MutableState<String>
) {

    @Composable
    public operator fun ColumnScope.invoke() {
        val options = listOf(
            "off" to "关闭",
            "track" to "曲目增益",
            "album" to "专辑增益"
        )
        // Each pair is a stored mode key and its display label.
        options.forEach { (mode, label) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The state is set first so the UI shows the choice at once, and then the
                        // value is saved.
                        rgMode.value = mode
                        Prefs.setReplayGainMode(prefs, mode)
                    }
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The button has its own click handler matching the row's, so tapping the button
                // or any other part of the row gives the same result. Selection is a string
                // comparison, so a stored value outside these three keys leaves no button
                // selected.
                RadioButton(
                    selected = rgMode.value == mode,
                    onClick = {
                        rgMode.value = mode
                        Prefs.setReplayGainMode(prefs, mode)
                    }
                )
                Text(label, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // The note appears whatever mode is selected.
        Text(
            "按音频标签统一不同歌曲的听感响度，减少忽大忽小；没有 ReplayGain 标签的歌曲保持原音量。需要先启用「标签增强」。",
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
