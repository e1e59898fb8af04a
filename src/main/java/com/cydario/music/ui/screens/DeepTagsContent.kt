/*
 * Draws the body of the deep tags settings card: a switch for deep tag reading, a button that
 * starts enhancement, and a progress bar. The switch writes to the shared Compose state and to
 * SharedPreferences together. The button launches enhanceDeepTags on the IO dispatcher and hands
 * it the progress state. While that state holds a non-null done/total pair, the button is disabled
 * and the bar and counter are shown.
 */
package com.cydario.music.ui.screens

import android.content.SharedPreferences

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cydario.music.util.Prefs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 深度读取开关 + 立即增强按钮 + 进度条。
 */
internal class DeepTagsContent(
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val deepTagsState: MutableState<Boolean>,
    private val enhanceProgressState: MutableState<Pair<Int, Int>?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("深度读取", style = MaterialTheme.typography.bodyMedium)
            Spacer(modifier = Modifier.width(12.dp))
            val enabled = deepTagsState.value
            // The callback is remembered per prefs instance, so Switch gets the same lambda across
            // recompositions. It still reads deepTagsState from this object.
            val onCheckedChange: (Boolean) -> Unit = remember(prefs) {
                { checked: Boolean -> setDeepTagsFromSwitch(prefs, deepTagsState, checked) }
            }
            Switch(
                checked = enabled,
                onCheckedChange = onCheckedChange,
            )
        }
        Text(
            text = "读取重放增益、同步歌词、专辑艺术家、内嵌封面等 MediaStore 不提供的字段（基于 jaudiotagger）。",
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(modifier = Modifier.height(8.dp))
        val onEnhanceClick: () -> Unit = remember(scope) {
            {
                // Running on Dispatchers.IO keeps the enhancement work off the main thread. The
                // same scope is also passed into enhanceDeepTags.
                scope.launch(Dispatchers.IO) {
                    enhanceDeepTags(scope, enhanceProgressState)
                }
            }
        }
        // A non-null pair means a run is under way. The button stays disabled until the state goes
        // back to null, so this button cannot start a second run while one is active.
        val isRunning = enhanceProgressState.value != null
        Button(
            onClick = onEnhanceClick,
            enabled = !isRunning,
        ) {
            EnhanceButtonContent(enhanceProgressState)(this)
        }
        val progress = enhanceProgressState.value
        if (progress != null) {
            val (done, total) = progress
            Spacer(modifier = Modifier.height(8.dp))
            // The fraction is done divided by total as a Float; for example, 3 of 12 gives 0.25.
            // It is remembered per pair of numbers, so a new lambda is made only when either value
            // changes.
            val fraction: () -> Float = remember(done, total) { { done.toFloat() / total } }
            LinearProgressIndicator(
                progress = fraction,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(text = "$done / $total", style = MaterialTheme.typography.labelSmall)
        }
    }

    companion object {
        /**
         * The in-memory state is set first so the switch recomposes at once, and then the choice
         * is saved through Prefs so it persists.
         */
        private fun setDeepTagsFromSwitch(prefs: SharedPreferences, deepTagsState: MutableState<Boolean>, checked: Boolean) {
            deepTagsState.value = checked
            Prefs.setDeepTagsEnabled(prefs, checked)
        }
    }
}
