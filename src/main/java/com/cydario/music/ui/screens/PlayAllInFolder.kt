/*
 * Starts playback of every audio track collected from the folder currently shown, beginning at the
 * first track.
 */
package com.cydario.music.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.documentfile.provider.DocumentFile
import com.cydario.music.ui.AppViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 播放当前文件夹收集到的所有音频
internal class PlayAllInFolder(private val vm: AppViewModel, private val context: Context, private val current: MutableState<DocumentFile>) {
    suspend fun run() {
        // The folder scan runs on the IO dispatcher so it does not block the caller's thread.
        val all = withContext(Dispatchers.IO) { collectAll(current.value, context) }
        // An empty result starts nothing, and a folder without a name gets the fallback label.
        if (all.isNotEmpty()) vm.playback.playTracks(all, 0, current.value.name ?: "文件夹")
    }
}
