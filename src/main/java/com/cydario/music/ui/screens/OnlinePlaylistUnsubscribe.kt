/*
 * Unsubscribes from an online playlist through the repository and, on success, removes it from the
 * shown list and clears the pending playlist. On failure only the working flag is reset.
 */
package com.cydario.music.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.cydario.music.data.online.NeteasePlaylist
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.ui.AppViewModel

/** 确认取消收藏：与网易云同步，成功后从当前列表移除 */
internal suspend fun unsubscribeFromPlaylist(
    vm: AppViewModel,
    playlist: NeteasePlaylist,
    context: Context,
    playlists: MutableState<List<NeteasePlaylist>>,
    unsubscribePlaylist: MutableState<NeteasePlaylist?>,
    unsubscribeWorking: MutableState<Boolean>
) {
    // Passing false to setPlaylistSubscribed is what makes this an unsubscribe rather than a
    // subscribe.
    when (vm.neteaseRepo.setPlaylistSubscribed(playlist.id, false)) {
        is OnlineResult.Success -> {
            // Matching on id removes every entry for this playlist, even a different copy of it.
            playlists.value = playlists.value.filterNot { it.id == playlist.id }
            unsubscribePlaylist.value = null
            unsubscribeWorking.value = false
            Toast.makeText(context, "已取消收藏并同步", Toast.LENGTH_SHORT).show()
        }
        is OnlineResult.Failure -> {
            // unsubscribePlaylist keeps its value, so the same playlist is still pending after a
            // failure.
            unsubscribeWorking.value = false
            Toast.makeText(context, "取消收藏失败", Toast.LENGTH_SHORT).show()
        }
    }
}
