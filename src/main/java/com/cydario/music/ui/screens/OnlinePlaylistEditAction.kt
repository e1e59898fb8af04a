/*
 * Function object that writes its playlist into editingPlaylist each time it is invoked; being
 * private, only this file can build it.
 */
package com.cydario.music.ui.screens

import androidx.compose.runtime.MutableState
import com.cydario.music.data.online.NeteasePlaylist

private class OnlinePlaylistEditAction(
    private val playlist: NeteasePlaylist,
    private val editingPlaylist: MutableState<NeteasePlaylist?>,
) : () -> Unit {
    override fun invoke() {
        editingPlaylist.value = playlist
    }
}
