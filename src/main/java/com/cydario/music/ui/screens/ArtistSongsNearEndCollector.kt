/*
 * Turns a Boolean flow of scroll signals into paged loading of one artist's songs. It passes the
 * caller's shared Compose state holders for loading, more pages, song list, next page and error to
 * loadMoreArtistSongs.
 */
package com.cydario.music.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cydario.music.data.online.NeteaseSong
import com.cydario.music.ui.AppViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds no state of its own: every field is a state object supplied by the caller, so any change
 * made while loading shows up in the screen that owns them.
 */
internal class ArtistSongsNearEndCollector(
    private val vm: AppViewModel,
    private val artistId: String,
    private val allSongsLoading: MutableState<Boolean>,
    private val allSongsHasMore: MutableState<Boolean>,
    private val allSongs: MutableState<List<NeteaseSong>>,
    private val nextAllSongsPage: MutableIntState,
    private val allSongsError: MutableState<String?>,
) : FlowCollector<Boolean> {
    // value is true when the list has scrolled near its end
    override suspend fun emit(value: Boolean) {
        // False emissions do nothing, so scrolling away from the end starts no request.
        if (value) {
            loadMoreArtistSongs(
                vm = vm,
                artistId = artistId,
                loading = allSongsLoading,
                hasMore = allSongsHasMore,
                songs = allSongs,
                nextPage = nextAllSongsPage,
                error = allSongsError,
            )
        }
    }
}
