/*
 * Draws one settings card in a lazy list that turns AutoMix on or off and describes what it does.
 * The caller passes in the card's expanded flag, the enabled flag and a SharedPreferences handle.
 * invoke reads both flags to build the header and the switch, and writes them back when the user
 * taps. A switch change updates the shared state and also saves the choice through Prefs.
 */
package com.cydario.music.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.cydario.music.util.Prefs

/**
 * The class keeps no state of its own; both MutableState values come from the caller, so the
 * caller controls how long they live and anyone reading them sees the same values.
 */
class AutoMixItem(
    private val crossfadeExpanded: MutableState<Boolean>,
    private val autoMixEnabled: MutableState<Boolean>,
    private val prefs: SharedPreferences,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The header summary follows the enabled flag: true shows "自动分析", false shows "关闭".
        val status = if (autoMixEnabled.value) "自动分析" else "关闭"

        // Each header tap negates the current expanded value, so two taps return the card to its
        // starting state.
        ExpandableSettingsCard(
            title = "智能 AutoMix",
            summary = status,
            expanded = crossfadeExpanded.value,
            onToggle = { crossfadeExpanded.value = !crossfadeExpanded.value }
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all the width left over, which keeps the switch
                // pinned to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "双曲目智能过渡",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = "提前预载下一首，并以等功率曲线真实叠播。",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline
                    )
                }
                // Updates the in-memory state first, then persists the choice
                Switch(
                    checked = autoMixEnabled.value,
                    onCheckedChange = {
                        autoMixEnabled.value = it
                        Prefs.setAutoMixEnabled(prefs, it)
                    }
                )
            }

            Text(
                text = "自动分析前后歌曲的节拍、能量和前奏位置，动态决定切入点、过渡拍数并进行小范围曲速匹配。直通、单曲循环或分析失败时自动安全回退。",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline
            )
        }
    }
}
