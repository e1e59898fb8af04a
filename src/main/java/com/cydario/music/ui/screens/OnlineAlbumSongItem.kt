/*
 * Renders one album track row in a lazy list by casting the entry at the given index to a song and
 * pairing it with a click action built from the album and that index.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.cydario.music.data.online.NeteaseAlbumDetail
import com.cydario.music.data.online.NeteaseSong
import com.cydario.music.ui.AppViewModel

internal class OnlineAlbumSongItem(
    private val items: List<Any>,
    private val vm: AppViewModel,
    private val data: NeteaseAlbumDetail,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Because items is a List<Any>, this cast throws if the entry is not a NeteaseSong, so
        // callers must route only song indices here.
        val song = items[index] as NeteaseSong
        // The action is rebuilt only when vm, data or index changes, not on every recomposition.
        val onClick = remember(vm, data, index) {
            PlayAlbumSongAction(vm, data, index)
        }
        OnlineSongListRow(
            vm = vm,
            song = song,
            onClick = onClick,
        )
    }
}
