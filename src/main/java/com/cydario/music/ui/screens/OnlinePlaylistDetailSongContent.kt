/*
 * Renders one song of an online playlist as an OnlineSongListRow and builds its remove, download
 * and play callbacks from songRemoveAction, songDownloadAction and songPlayAction. Each callback
 * is wrapped in remember, so it keeps the same instance across recompositions until one of its
 * listed keys changes. The screen's state holders are passed straight through to those actions.
 */
package com.cydario.music.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cydario.music.data.online.NeteasePlaylist
import com.cydario.music.data.online.NeteaseSong
import com.cydario.music.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope

@Suppress("AssignedValueIsNeverRead")
@Composable
internal fun OnlinePlaylistDetailSongContent(
    playlist: NeteasePlaylist,
    vm: AppViewModel,
    song: NeteaseSong,
    removingSongIds: MutableState<Set<String>>,
    displayedTrackCount: MutableIntState,
    scope: CoroutineScope,
    songs: MutableState<List<NeteaseSong>>,
    context: Context,
    downloadSong: MutableState<NeteaseSong?>,
    displaySongs: List<NeteaseSong>,
) {
    // When the playlist is not editable, takeIf yields null, so the row gets no playlist id to
    // remove the song from.
    OnlineSongListRow(
        vm = vm,
        song = song,
        removeFromPlaylistId = playlist.id.takeIf { playlist.editable },
        isLikedCollection = playlist.isLikedCollection,
        onRemoveFromPlaylist = remember(removingSongIds, song, displayedTrackCount, scope, playlist, vm, songs, context) {
            // The key list covers everything passed here, so a different song or playlist rebuilds
            // the remove callback.
            songRemoveAction(
                removingSongIds,
                displayedTrackCount,
                scope,
                songs,
                playlist,
                vm,
                context,
                song,
            )
        },
        onDownloadSong = remember(downloadSong, song) {
            songDownloadAction(downloadSong, song)
        },
        onPlay = remember(displaySongs, removingSongIds, vm, song, playlist) {
            // This takes songs as an argument, but songs is not among the remember keys above, so
            // only the listed keys rebuild the callback.
            songPlayAction(vm, playlist, removingSongIds, songs, displaySongs, song)
        },
    )
}
