/*
 * Removes one song and reports the result with a toast. When `removeFromLikedCollection` is set,
 * it unlikes the song. Otherwise it drops the song from `playlistId` through a track update with a
 * one-element list. Only success calls `onRemoved`.
 */
package com.cydario.music.ui.screens

import android.content.Context
import android.widget.Toast
import com.cydario.music.data.online.NeteaseSong
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.ui.AppViewModel

class SongRemoveAction(
    private val removeFromLikedCollection: Boolean,
    private val vm: AppViewModel,
    private val song: NeteaseSong,
    private val playlistId: String,
    private val onRemoved: (() -> Unit)?,
    private val context: Context
) {
    suspend fun invoke() {
        // In the unlike branch `playlistId` is not used.
        val r = if (removeFromLikedCollection) {
            vm.neteaseRepo.setSongLiked(song.id, false)
        } else {
            vm.neteaseRepo.updatePlaylistTracks(playlistId, listOf(song.id), false)
        }
        when (r) {
            is OnlineResult.Success -> {
                onRemoved?.invoke()
                // This runs after `onRemoved`, which may be null and then is skipped.
                Toast.makeText(context, "已从歌单移除并同步", Toast.LENGTH_SHORT).show()
            }
            is OnlineResult.Failure ->
                Toast.makeText(context, "移除失败：${onlineMessage(r.reason)}", Toast.LENGTH_LONG).show()
        }
    }
}
