/*
 * Builds the expandable deep tags card, whose summary shows whether deep reading is on. The card
 * body first draws DeepTagsContent with the shared states. It then adds online genre
 * classification controls driven by vm.genreClassificationState. That state's variant decides
 * whether the button is enabled, whether a progress bar appears, and which status line, if any, is
 * shown.
 */
package com.cydario.music.ui.screens

import android.content.SharedPreferences

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.AppViewModel.GenreClassificationState

import kotlinx.coroutines.CoroutineScope

/**
 * 深度标签设置项：可展开的设置卡片。
 */
internal class DeepTagsItem(
    private val deepTagsExpandedState: MutableState<Boolean>,
    private val deepTagsState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val enhanceProgressState: MutableState<Pair<Int, Int>?>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val summary = if (deepTagsState.value) "已开启" else "已关闭"
        val expanded = deepTagsExpandedState.value
        // Flips the expanded flag that ExpandableSettingsCard reads. It is remembered per state
        // object so the card gets a stable callback.
        val onToggle: () -> Unit = remember(deepTagsExpandedState) {
            { deepTagsExpandedState.value = !deepTagsExpandedState.value }
        }
        ExpandableSettingsCard(
            "标签增强（深度标签）",
            summary,
            expanded,
            onToggle,
        ) {
            // A new DeepTagsContent is built on each recomposition. Its switch and progress still
            // persist because the states passed in are held outside it.
            DeepTagsContent(scope, prefs, deepTagsState, enhanceProgressState)(this)
            // Online genre classification of the songs without a genre, with its progress and result.
            val genres = vm.genreClassificationState.collectAsState().value
            OutlinedButton(onClick = vm::classifyMissingGenres, enabled = genres !is GenreClassificationState.Running) {
                Text("联网补全流派")
            }
            // The total > 0 check means no bar is drawn when total is zero, so there is no
            // division by zero. For example, done 5 and total 20 gives 0.25.
            if (genres is GenreClassificationState.Running && genres.total > 0) {
                LinearProgressIndicator(progress = { genres.done.toFloat() / genres.total }, modifier = Modifier.fillMaxWidth())
            }
            // Idle maps to null, so no text is drawn. Running shows something like "5 / 20 ·
            // artist", while Done and Error show the counts or the message.
            when (genres) {
                GenreClassificationState.Idle -> null
                is GenreClassificationState.Running -> "${genres.done} / ${genres.total} · ${genres.artist}"
                is GenreClassificationState.Done -> "流派分类完成 · 更新 ${genres.updatedTracks} 首 · 匹配 ${genres.checkedGroups} 组"
                is GenreClassificationState.Error -> genres.message
            }?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
        }
    }
}
