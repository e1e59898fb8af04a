/*
 * Shows the launcher icon setting as an expandable card whose summary is the current style's
 * label. The header toggles the shared expanded flag, and the body hands the context and style
 * state to LauncherIconContent.
 */
package com.cydario.music.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.cydario.music.util.LauncherIconStyle

/**
 * 应用图标设置项：可展开的设置卡片。
 */
internal class LauncherIconItem(
    private val launcherIconExpandedState: MutableState<Boolean>,
    private val launcherIconState: MutableState<LauncherIconStyle>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val summary = launcherIconState.value.label
        val expanded = launcherIconExpandedState.value
        // Remembered per state object, so the toggle lambda stays stable across recompositions.
        val onToggle: () -> Unit = remember(launcherIconExpandedState) {
            { launcherIconExpandedState.value = !launcherIconExpandedState.value }
        }
        ExpandableSettingsCard(
            "应用图标",
            summary,
            expanded,
            onToggle,
        ) {
            LauncherIconContent(context, launcherIconState)(this)
        }
    }
}
