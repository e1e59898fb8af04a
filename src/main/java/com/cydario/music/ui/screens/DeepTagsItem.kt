package com.cydario.music.ui.screens

import android.content.SharedPreferences

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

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
) {
    @Composable
    operator fun invoke(items: LazyItemScope) {
        // The summary follows the deep-tags switch, not whether the card is expanded.
        val summary = if (deepTagsState.value) "已开启" else "已关闭"
        val expanded = deepTagsExpandedState.value
        // Each tap flips the expanded flag.
        val function: () -> Unit = remember(deepTagsExpandedState) {
            { deepTagsExpandedState.value = !deepTagsExpandedState.value }
        }
        ExpandableSettingsCard(
            "标签增强（深度标签）",
            summary,
            expanded,
            function,
        ) {
            // Built again on each recomposition; all its state lives in the MutableStates passed
            // in.
            DeepTagsContent(scope, prefs, deepTagsState, enhanceProgressState)(this)
        }
    }
}
