/*
 * Renders the audio output settings: one selectable row per AudioOutputMode, then a line showing
 * the live output state, then a fixed note. Selecting a row writes the shared MutableState, saves
 * the choice through Prefs and shows a toast. The status line reads the runtime State, so it
 * recomposes whenever that state changes.
 */
package com.cydario.music.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cydario.music.playback.AudioOutputMode
import com.cydario.music.playback.AudioOutputRuntimeInfo
import com.cydario.music.util.Prefs

/**
 * The mode state is both read and written here, while the runtime info is only read; the caller
 * owns both.
 */
internal class AudioOutputSettingsContent(
    val prefs: SharedPreferences,
    val context: Context,
    val audioOutputMode: MutableState<AudioOutputMode>,
    val audioRuntime: State<AudioOutputRuntimeInfo>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Rows follow the enum's declaration order.
        for (mode in AudioOutputMode.entries) {
            // Reading the state here means changing the mode recomposes every row, so exactly one
            // radio button shows as selected.
            val selected = audioOutputMode.value == mode
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .clickable {
                        // The state is set before saving so the UI updates even if the save is
                        // slow. Tapping the already selected mode still saves it again and shows
                        // the toast.
                        audioOutputMode.value = mode
                        Prefs.setAudioOutputMode(prefs, mode)
                        Toast.makeText(context, "停止播放并重新进入后启用新输出", Toast.LENGTH_SHORT).show()
                    }
                    .padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The radio button repeats the row's click steps, so a tap on either one behaves
                // the same.
                RadioButton(
                    selected = selected,
                    onClick = {
                        audioOutputMode.value = mode
                        Prefs.setAudioOutputMode(prefs, mode)
                        Toast.makeText(context, "停止播放并重新进入后启用新输出", Toast.LENGTH_SHORT).show()
                    },
                )
                // A weight of 1 gives the text column all the width left over after the radio
                // button.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        mode.label,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        mode.description,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline,
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = buildString {
                append("当前：")
                append(audioRuntime.value.engine)
                append(" · ")
                append(audioRuntime.value.detail)
                // A sample rate of zero or below drops the rate segment entirely.
                if (audioRuntime.value.sampleRate > 0) {
                    append(" · ")
                    // The rate is divided as a Double, so 44100 appends "44.1" and 48000 appends
                    // "48.0".
                    append(audioRuntime.value.sampleRate / 1000.0)
                    append(" kHz")
                }
            },
            style = MaterialTheme.typography.labelMedium,
            color = if (audioRuntime.value.exclusive) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        // This note is fixed text and does not depend on the selected mode.
        Text(
            "直通与独占模式会关闭均衡器、重放增益、变速和交叉淡化，避免主动改写 PCM。独占请求失败会自动回退，不会阻止播放。",
            modifier = Modifier.padding(top = 5.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.outline,
        )
    }
}
