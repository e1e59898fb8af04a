/*
 * Retries loading the next playlist page by passing the same state holders to loadNextPage.
 */
package com.cydario.music.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cydario.music.data.online.NeteasePlaylist
import com.cydario.music.data.online.NeteaseSong
import com.cydario.music.ui.AppViewModel

@Suppress("AssignedValueIsNeverRead")
internal suspend fun retryLoadNextPage(
    vm: AppViewModel,
    playlist: NeteasePlaylist,
    hasMore: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    loadMoreError: MutableState<String?>,
    nextPage: MutableIntState,
    songs: MutableState<List<NeteaseSong>>,
) {
    // There is no reset here: if hasMore is false or a load is running, loadNextPage returns at
    // once and the old error text stays.
    loadNextPage(vm, playlist, hasMore, loadingMore, loadMoreError, nextPage, songs)
}
