/*
 * Function object that records its playlist in unsubscribePlaylist when invoked; it only sets
 * state and makes no network call.
 */
package com.cydario.music.ui.screens

import androidx.compose.runtime.MutableState
import com.cydario.music.data.online.NeteasePlaylist

internal class OnlinePlaylistUnsubscribeAction(
    private val playlist: NeteasePlaylist,
    private val unsubscribePlaylist: MutableState<NeteasePlaylist?>,
) : () -> Unit {
    override fun invoke() {
        unsubscribePlaylist.value = playlist
    }
}
