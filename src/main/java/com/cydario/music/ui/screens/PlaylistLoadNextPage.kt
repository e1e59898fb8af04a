/*
 * Fetches the next page of a playlist's songs, or of the liked songs, and appends the songs whose
 * ids are not yet in the list. loadingMore blocks overlapping calls and is always cleared in
 * finally. hasMore turns false once a page is empty or adds nothing new. Failures end up as text
 * in loadMoreError, and coroutine cancellation is rethrown.
 */
package com.cydario.music.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cydario.music.data.online.NeteasePlaylist
import com.cydario.music.data.online.NeteaseSong
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.ui.AppViewModel
import kotlinx.coroutines.CancellationException

@Suppress("AssignedValueIsNeverRead")
suspend fun loadNextPage(
    vm: AppViewModel,
    playlist: NeteasePlaylist,
    hasMore: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    loadMoreError: MutableState<String?>,
    nextPage: MutableIntState,
    songs: MutableState<List<NeteaseSong>>,
) {
    if (!hasMore.value || loadingMore.value) return
    loadingMore.value = true
    loadMoreError.value = null
    // A Failure result is thrown through error() as an IllegalStateException, which the catch
    // below turns into loadMoreError text.
    try {
        // nextPage holds the last loaded page, so at 2 this requests page 3. The liked collection
        // shows only the songs still liked.
        val moreSongs = when (val page = if (playlist.isLikedCollection) vm.neteaseRepo.likedSongs(nextPage.value + 1)
            else vm.neteaseRepo.playlistSongs(playlist.id, nextPage.value + 1)) {
            is OnlineResult.Success -> page.value.items
            is OnlineResult.Failure -> error(onlineMessage(page.reason))
        }
        if (moreSongs.isEmpty()) {
            hasMore.value = false
            loadMoreError.value = "No more songs available."
            return
        }
        val existingKeys = songs.value.asSequence().map { it.id }.toHashSet()
        // HashSet.add returns false for ids already seen, so this also drops duplicates within the
        // page itself: with existing ids {a, b}, the page [b, c, c] gives [c].
        val unique = moreSongs.filter { existingKeys.add(it.id) }
        if (unique.isEmpty()) {
            hasMore.value = false
            loadMoreError.value = "No new songs found."
            return
        }
        songs.value = songs.value + unique
        // The page counter advances only after an append, so a failed fetch is retried at the same
        // page.
        nextPage.intValue += 1
    } catch (error: Throwable) {
        if (error is CancellationException) throw error
        loadMoreError.value = error.message ?: "Failed to load more songs."
    } finally {
        loadingMore.value = false
    }
}
