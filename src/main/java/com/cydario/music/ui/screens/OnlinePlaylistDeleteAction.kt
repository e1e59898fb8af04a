/*
 * Deletes an online playlist through the repository and reports the result with a short toast. On
 * success it calls onDeleted; on failure it clears the caller's working and confirmDelete flags.
 */
package com.cydario.music.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.cydario.music.data.online.NeteasePlaylist
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.ui.AppViewModel

private suspend fun deleteOnlinePlaylist(
    vm: AppViewModel,
    playlist: NeteasePlaylist,
    context: Context,
    onDeleted: () -> Unit,
    working: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
) {
    when (vm.neteaseRepo.deletePlaylist(playlist.id)) {
        is OnlineResult.Success -> {
            Toast.makeText(context, "歌单已删除并同步", Toast.LENGTH_SHORT).show()
            onDeleted()
        }
        is OnlineResult.Failure -> {
            // Only the failure path resets these flags. On success they are left as they are and
            // onDeleted takes over.
            working.value = false
            confirmDelete.value = false
            Toast.makeText(context, "歌单删除失败", Toast.LENGTH_SHORT).show()
        }
    }
}
