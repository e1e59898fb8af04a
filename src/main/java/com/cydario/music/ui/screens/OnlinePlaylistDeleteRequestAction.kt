/*
 * Function object that, when invoked, stores its playlist in deletingPlaylist, replacing any
 * earlier value; no deletion happens here.
 */
package com.cydario.music.ui.screens

import androidx.compose.runtime.MutableState
import com.cydario.music.data.online.NeteasePlaylist

internal class OnlinePlaylistDeleteRequestAction(
    private val playlist: NeteasePlaylist,
    private val deletingPlaylist: MutableState<NeteasePlaylist?>,
) : () -> Unit {
    override fun invoke() {
        deletingPlaylist.value = playlist
    }
}
