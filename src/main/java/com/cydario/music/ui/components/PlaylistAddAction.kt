/*
 * Adds one song to a Netease playlist when invoked as a no-argument callback, doing the network
 * work in the given coroutine scope. For a normal playlist whose membership is unknown, it first
 * fetches the playlist's song ids. If the song is already there, it records that and stops; if the
 * fetch fails, it stops without sending anything. The liked collection goes through setSongLiked
 * instead of updatePlaylistTracks. The shared working flag is set on entry and cleared on every
 * stopping path except success, where onDismiss runs instead.
 */
package com.cydario.music.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.cydario.music.data.online.NeteasePlaylist
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 添加到网易云歌单：成员关系未知时先拉取歌单确认，已在其中则不再发送添加请求。
internal class PlaylistAddAction(
    private val scope: CoroutineScope,
    private val working: MutableState<Boolean>,
    private val playlist: NeteasePlaylist,
    private val alreadyInPlaylist: Boolean?,
    private val vm: AppViewModel,
    private val songId: String,
    private val context: Context,
    private val onAdded: (() -> Unit)?,
    private val onDismiss: () -> Unit,
    private val membership: MutableState<Map<String, Boolean?>>,
) : () -> Unit {
    override fun invoke() {
        working.value = true
        scope.launch {
            val neteaseRepo = vm.neteaseRepo
            // The fetch only happens when membership is null, meaning unknown. A known true or
            // false skips it and goes straight to the add request.
            if (!playlist.isLikedCollection && alreadyInPlaylist == null) {
                when (val ids = neteaseRepo.playlistSongIds(playlist.id, true)) {
                    is OnlineResult.Success -> {
                        val already = songId in ids.value
                        // Writes the fetched answer into the shared map, replacing any earlier
                        // entry for this playlist id, whether or not the song was found.
                        membership.value += playlist.id to already
                        if (already) {
                            working.value = false
                            Toast.makeText(context, "歌曲已在「${playlist.name}」中", Toast.LENGTH_SHORT).show()
                            return@launch
                        }
                    }
                    is OnlineResult.Failure -> {
                        working.value = false
                        Toast.makeText(context, "无法确认歌单内容，本次未发送添加请求", Toast.LENGTH_SHORT).show()
                        return@launch
                    }
                }
            }
            val result = if (playlist.isLikedCollection) {
                neteaseRepo.setSongLiked(songId, true)
            } else {
                neteaseRepo.updatePlaylistTracks(playlist.id, listOf(songId), true)
            }
            when (result) {
                is OnlineResult.Success -> {
                    // Membership becomes true only after the server reports success. working is
                    // left true on this path, and onDismiss follows the optional onAdded.
                    membership.value += playlist.id to true
                    Toast.makeText(context, "已同步到「${playlist.name}」", Toast.LENGTH_SHORT).show()
                    onAdded?.invoke()
                    onDismiss()
                }
                is OnlineResult.Failure -> {
                    working.value = false
                    Toast.makeText(context, result.reason.playlistActionMessage(), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
