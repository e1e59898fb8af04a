/*
 * When one track is chosen, plays the whole current folder, starting at that track's place in the
 * freshly collected list.
 */
package com.cydario.music.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.documentfile.provider.DocumentFile
import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 从所选曲目开始播放当前文件夹的全部曲目
internal class TrackPlayAction(private val scope: CoroutineScope, private val vm: AppViewModel, private val context: Context, private val current: MutableState<DocumentFile>, private val track: Track) : () -> Unit {
    override fun invoke() {
        // Launching in the given scope lets the callback return at once while the folder is
        // scanned.
        scope.launch {
            val all = withContext(Dispatchers.IO) { collectAll(current.value, context) }
            // Tracks are matched by URI; with no match, indexOfFirst gives -1, which is raised to
            // 0, so playback starts at the first track.
            val index = all.indexOfFirst { it.uri == track.uri }.coerceAtLeast(0)
            if (all.isNotEmpty()) vm.playback.playTracks(all, index, current.value.name ?: "文件夹")
        }
    }
}
