/*
 * Holds small settings pieces: button labels that follow shared state, the library-wide deep tag
 * run, and the launcher icon picker. Each piece reads or writes a MutableState held by the caller,
 * so a label changes when the action that owns the state updates it. enhanceDeepTags fills the
 * progress pair that EnhanceButtonContent reads, and LauncherIconContent writes the chosen icon
 * style before applying it.
 */
package com.cydario.music.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.cydario.music.ServiceLocator
import com.cydario.music.data.scanner.ScanState
import com.cydario.music.util.LauncherIconManager
import com.cydario.music.util.LauncherIconStyle
import kotlinx.coroutines.CoroutineScope

/** 重新扫描按钮的文字：扫描中显示阶段。 */
@Composable
internal fun ScanningButtonContent(scanning: ScanState.Scanning?) {
    // The label shows the stage only while a scan is running.
    Text(if (scanning != null) "扫描中 · ${scanning.stage}" else "重新扫描")
}

/** 立即增强按钮的文字，运行中显示进度。 */
internal class EnhanceButtonContent(private val enhanceProgressState: MutableState<Pair<Int, Int>?>) {
    @Composable
    operator fun invoke(button: RowScope) {
        // Only whether progress is non-null matters here; the done and total counts are not shown.
        Text(if (enhanceProgressState.value != null) "正在增强…" else "立即增强")
    }
}

/** 对全库逐首读取深度标签；运行时进度非空，结束（含失败）后回到 null。 */
internal suspend fun enhanceDeepTags(
    scope: CoroutineScope,
    enhanceProgressState: MutableState<Pair<Int, Int>?>,
) {
    // Progress is set to 0 to 0 before the run, so the button shows it as running even before the
    // first callback.
    enhanceProgressState.value = 0 to 0
    try {
        // Each callback replaces the pair; for example, after 40 of 500 tracks it holds 40 to 500.
        ServiceLocator.repository.deepEnhance { done, total -> enhanceProgressState.value = done to total }
    } finally {
        // The finally block resets progress even if the run fails or is cancelled, so the button
        // returns to its idle label.
        enhanceProgressState.value = null
    }
}

/** 四种启动器图标的单选列表；选择即切换启用的启动 activity。 */
internal class LauncherIconContent(
    private val context: Context,
    private val launcherIconState: MutableState<LauncherIconStyle>,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        // The state is set before the icon is applied, so the radio selection moves at once.
        LauncherIconStyle.entries.forEach { style ->
            val select = {
                launcherIconState.value = style
                LauncherIconManager.apply(context, style)
            }
            Row(Modifier.fillMaxWidth().clickable(onClick = select), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = launcherIconState.value == style, onClick = select)
                Text(style.label, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** 保存并检查按钮的文字。 */
@Composable
internal fun NeteaseApiCheckButtonContent(neteaseApiChecking: MutableState<Boolean>) {
    // The label follows the same flag that checkNeteaseApi clears when the check finishes.
    Text(if (neteaseApiChecking.value) "检查中…" else "保存并检查")
}
