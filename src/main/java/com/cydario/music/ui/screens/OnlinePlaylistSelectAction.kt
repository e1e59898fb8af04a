/*
 * Function object that, when invoked, sets selectedPlaylist to its playlist, overwriting whatever
 * was selected before.
 */
package com.cydario.music.ui.screens

import androidx.compose.runtime.MutableState
import com.cydario.music.data.online.NeteasePlaylist

internal class OnlinePlaylistSelectAction(
    private val playlist: NeteasePlaylist,
    private val selectedPlaylist: MutableState<NeteasePlaylist?>,
) : () -> Unit {
    override fun invoke() {
        selectedPlaylist.value = playlist
    }
}
