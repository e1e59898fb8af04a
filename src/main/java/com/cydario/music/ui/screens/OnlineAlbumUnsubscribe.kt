/*
 * Asks the repository to drop an album subscription and reports the result by toast. On success
 * the caller's onUnsubscribed callback runs before a short confirmation toast; on failure a long
 * toast shows onlineMessage of the reason.
 */
package com.cydario.music.ui.screens

import android.content.Context
import android.widget.Toast
import com.cydario.music.data.online.NeteaseAlbum
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.ui.AppViewModel

internal suspend fun unsubscribeOnlineAlbum(vm: AppViewModel, album: NeteaseAlbum, onUnsubscribed: () -> Unit, context: Context) {
    when (val res = vm.neteaseRepo.setAlbumSubscribed(album.id, false)) {
        is OnlineResult.Success -> {
            onUnsubscribed()
            Toast.makeText(context, "已取消收藏专辑", Toast.LENGTH_SHORT).show()
        }
        is OnlineResult.Failure -> Toast.makeText(context, onlineMessage(res.reason), Toast.LENGTH_LONG).show()
    }
}
