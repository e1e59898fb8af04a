/*
 * Plays an album from a chosen song: every song is converted to a playable item and passed on with
 * index as the start position, plus the album name and online mode.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.model.PlaybackSourceMode
import com.cydario.music.data.online.NeteaseAlbumDetail
import com.cydario.music.data.online.toPlayableItem
import com.cydario.music.ui.AppViewModel

internal class PlayAlbumSongAction(
    private val vm: AppViewModel,
    private val detail: NeteaseAlbumDetail,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        vm.playback.playItems(
            detail.songs.map { it.toPlayableItem() },
            index,
            detail.album.name,
            PlaybackSourceMode.Online,
        )
    }
}
