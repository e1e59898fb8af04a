/*
 * Deletes an online playlist through the repository and, on success, drops it from the shown list
 * and clears the pending playlist. On failure only the working flag is reset.
 */
package com.cydario.music.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.cydario.music.data.online.NeteasePlaylist
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.ui.AppViewModel

/** 确认删除歌单：与网易云同步，成功后从当前列表移除 */
internal suspend fun deleteOnlinePlaylist(
    vm: AppViewModel,
    playlist: NeteasePlaylist,
    context: Context,
    playlists: MutableState<List<NeteasePlaylist>>,
    deletingPlaylist: MutableState<NeteasePlaylist?>,
    deleteWorking: MutableState<Boolean>
) {
    // The call suspends until the repository answers, so deleteWorking stays true for the whole
    // request.
    when (vm.neteaseRepo.deletePlaylist(playlist.id)) {
        is OnlineResult.Success -> {
            // Filtering by id removes every entry with that id, even if the list holds a different
            // object for it.
            playlists.value = playlists.value.filterNot { it.id == playlist.id }
            deletingPlaylist.value = null
            deleteWorking.value = false
            Toast.makeText(context, "歌单已删除并同步", Toast.LENGTH_SHORT).show()
        }
        is OnlineResult.Failure -> {
            // deletingPlaylist stays set, so the same playlist is still pending after a failure.
            deleteWorking.value = false
            Toast.makeText(context, "歌单删除失败", Toast.LENGTH_SHORT).show()
        }
    }
}
