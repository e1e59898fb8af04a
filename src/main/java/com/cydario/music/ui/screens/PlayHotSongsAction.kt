/*
 * Starts online playback of the artist's hot songs. Each song is converted to a playable item in
 * list order, playback begins at index, and the queue is labelled with the artist's name.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.model.PlaybackSourceMode
import com.cydario.music.data.online.NeteaseArtistDetail
import com.cydario.music.data.online.NeteaseSong
import com.cydario.music.data.online.toPlayableItem
import com.cydario.music.ui.AppViewModel

internal class PlayHotSongsAction(
    private val vm: AppViewModel,
    private val hotSongs: List<NeteaseSong>,
    private val index: Int,
    private val data: NeteaseArtistDetail,
) {
    operator fun invoke() {
        vm.playback.playItems(hotSongs.map { it.toPlayableItem() }, index, "${data.artist.name}的热门歌曲", PlaybackSourceMode.Online)
    }
}
