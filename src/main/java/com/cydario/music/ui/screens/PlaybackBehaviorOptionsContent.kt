/*
 * Renders two playback settings inside a caller's column: an app-only volume slider and a
 * persistent background playback switch, each with grey caption text. The caller owns both
 * MutableState values. This code writes each user change into that state first, then forwards it
 * to vm.playback. The slider reports every drag step and also sends one final call when the drag
 * ends.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cydario.music.ui.AppViewModel

@Composable
internal fun ColumnScope.PlaybackBehaviorOptionsContent(
    vm: AppViewModel,
    appVolume: MutableState<Float>,
    persistentPlayback: MutableState<Boolean>
) {
    Text("应用独立音量", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
    // Each drag step sets appVolume so the thumb follows the finger, then calls setAppVolume with
    // only the value. onValueChangeFinished re-sends the last value, such as 0.5 for half volume,
    // with the extra argument true.
    Slider(
        value = appVolume.value,
        onValueChange = {
            appVolume.value = it
            vm.playback.setAppVolume(it)
        },
        valueRange = 0f..1f,
        onValueChangeFinished = { vm.playback.setAppVolume(appVolume.value, true) },
        modifier = Modifier.fillMaxWidth()
    )
    Text(
        "只调整 Cydario Music 的响度，不改变手机系统媒体音量，也不会影响其他应用。",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.outline
    )
    Spacer(Modifier.height(14.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the labels all leftover width, so long captions wrap and the Switch
        // stays at the right edge.
        Column(Modifier.weight(1f)) {
            Text("常驻后台播放", style = MaterialTheme.typography.bodyMedium)
            Text(
                "划掉应用后继续保留播放服务，并避免被其他音乐或视频应用自动暂停。",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline
            )
        }
        // The state is flipped before calling the view model, so the toggle shows the new choice
        // on the next recomposition.
        Switch(
            checked = persistentPlayback.value,
            onCheckedChange = {
                persistentPlayback.value = it
                vm.playback.setPersistentBackgroundPlayback(it)
            }
        )
    }
    Text(
        "开启后多个应用可能同时发声；拔出耳机时仍会按安全规则暂停。强制停止应用或系统深度省电仍可能终止服务。",
        modifier = Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.outline
    )
}
