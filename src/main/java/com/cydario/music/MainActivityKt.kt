package com.cydario.music

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.navigation.NavBackStackEntry
import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These accessors read or write MutableState/State.value directly. A read inside composition
 * subscribes that scope to recomposition, and a write schedules recomposition of its readers.
 */
private fun getBackStackEntry(backStack: State<NavBackStackEntry?>): NavBackStackEntry? = backStack.value
private fun isPermissionAsked(permissionAsked: MutableState<Boolean>): Boolean = permissionAsked.value
private fun setPermissionAsked(permissionAsked: MutableState<Boolean>, value: Boolean) { permissionAsked.value = value }
private fun isShowNowPlaying(showNowPlaying: MutableState<Boolean>): Boolean = showNowPlaying.value
internal fun setShowNowPlaying(showNowPlaying: MutableState<Boolean>, value: Boolean) { showNowPlaying.value = value }

/**
 * Null is accepted and stored as is. getMiniArtworkBounds then returns null, so callers must
 * handle the absent case.
 */
private fun setMiniArtworkBounds(miniArtworkBounds: MutableState<Rect?>, rect: Rect?) {
    miniArtworkBounds.value = rect
}

private fun getMiniArtworkBounds(miniArtworkBounds: MutableState<Rect?>): Rect? {
    return miniArtworkBounds.value
}

private fun getPlayerArtworkBounds(playerArtworkBounds: MutableState<Rect?>): Rect? {
    return playerArtworkBounds.value
}

internal fun setPlayerArtworkBounds(playerArtworkBounds: MutableState<Rect?>, rect: Rect?) {
    playerArtworkBounds.value = rect
}

private fun isArtworkHeroActive(artworkHeroActive: MutableState<Boolean>): Boolean = artworkHeroActive.value
internal fun setArtworkHeroActive(artworkHeroActive: MutableState<Boolean>, value: Boolean) { artworkHeroActive.value = value }
private fun getPlayerArtistDetail(playerArtistDetail: MutableState<String?>): String? = playerArtistDetail.value
internal fun setPlayerArtistDetail(playerArtistDetail: MutableState<String?>, value: String?) { playerArtistDetail.value = value }
private fun getPlayerAlbumDetail(playerAlbumDetail: MutableState<Pair<String, String>?>): Pair<String, String>? = playerAlbumDetail.value
internal fun setPlayerAlbumDetail(playerAlbumDetail: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { playerAlbumDetail.value = value }
private fun getPlayerOnlineArtistDetail(playerOnlineArtistDetail: MutableState<Pair<String, String>?>): Pair<String, String>? = playerOnlineArtistDetail.value
internal fun setPlayerOnlineArtistDetail(playerOnlineArtistDetail: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { playerOnlineArtistDetail.value = value }
private fun getPlayerOnlineAlbumDetail(playerOnlineAlbumDetail: MutableState<Pair<String, String>?>): Pair<String, String>? = playerOnlineAlbumDetail.value
internal fun setPlayerOnlineAlbumDetail(playerOnlineAlbumDetail: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { playerOnlineAlbumDetail.value = value }
private fun isHidePlayerDetailForNowPlaying(hidePlayerDetailForNowPlaying: MutableState<Boolean>): Boolean = hidePlayerDetailForNowPlaying.value
internal fun setHidePlayerDetailForNowPlaying(hidePlayerDetailForNowPlaying: MutableState<Boolean>, value: Boolean) { hidePlayerDetailForNowPlaying.value = value }
/**
 * Resets all four detail targets to null. Each show*Detail function calls this first, so
 * afterwards at most one target is non-null.
 */
private fun clearPlayerDetailTargets(
    playerArtistDetail: MutableState<String?>,
    playerAlbumDetail: MutableState<Pair<String, String>?>,
    playerOnlineArtistDetail: MutableState<Pair<String, String>?>,
    playerOnlineAlbumDetail: MutableState<Pair<String, String>?>
) {
    setPlayerArtistDetail(playerArtistDetail, null)
    setPlayerAlbumDetail(playerAlbumDetail, null)
    setPlayerOnlineArtistDetail(playerOnlineArtistDetail, null)
    setPlayerOnlineAlbumDetail(playerOnlineAlbumDetail, null)
}

private fun showLocalArtistDetail(
    playerArtistDetail: MutableState<String?>,
    playerAlbumDetail: MutableState<Pair<String, String>?>,
    playerOnlineArtistDetail: MutableState<Pair<String, String>?>,
    playerOnlineAlbumDetail: MutableState<Pair<String, String>?>,
    hidePlayerDetailForNowPlaying: MutableState<Boolean>,
    artworkHeroActive: MutableState<Boolean>,
    artist: String
) {
    // Clearing first stops an album or online target that was set earlier from staying set next to
    // the new artist target.
    clearPlayerDetailTargets(
        playerArtistDetail,
        playerAlbumDetail,
        playerOnlineArtistDetail,
        playerOnlineAlbumDetail
    )
    setPlayerArtistDetail(playerArtistDetail, artist)
    // Every show*Detail function ends the same way: the detail is not hidden for now playing and
    // the artwork hero is off, whatever they were before.
    setHidePlayerDetailForNowPlaying(hidePlayerDetailForNowPlaying, false)
    setArtworkHeroActive(artworkHeroActive, false)
}

private fun showLocalAlbumDetail(
    playerArtistDetail: MutableState<String?>,
    playerAlbumDetail: MutableState<Pair<String, String>?>,
    playerOnlineArtistDetail: MutableState<Pair<String, String>?>,
    playerOnlineAlbumDetail: MutableState<Pair<String, String>?>,
    hidePlayerDetailForNowPlaying: MutableState<Boolean>,
    artworkHeroActive: MutableState<Boolean>,
    album: String,
    artist: String
) {
    clearPlayerDetailTargets(
        playerArtistDetail,
        playerAlbumDetail,
        playerOnlineArtistDetail,
        playerOnlineAlbumDetail
    )
    // The pair is ordered album first, artist second. Anything reading playerAlbumDetail relies on
    // that order.
    setPlayerAlbumDetail(playerAlbumDetail, album to artist)
    setHidePlayerDetailForNowPlaying(hidePlayerDetailForNowPlaying, false)
    setArtworkHeroActive(artworkHeroActive, false)
}

internal fun showOnlineArtistDetail(
    playerArtistDetail: MutableState<String?>,
    playerAlbumDetail: MutableState<Pair<String, String>?>,
    playerOnlineArtistDetail: MutableState<Pair<String, String>?>,
    playerOnlineAlbumDetail: MutableState<Pair<String, String>?>,
    hidePlayerDetailForNowPlaying: MutableState<Boolean>,
    artworkHeroActive: MutableState<Boolean>,
    artistId: String,
    artistName: String
) {
    clearPlayerDetailTargets(
        playerArtistDetail,
        playerAlbumDetail,
        playerOnlineArtistDetail,
        playerOnlineAlbumDetail
    )
    // The pair is ordered id first, display name second, unlike the local album pair.
    setPlayerOnlineArtistDetail(playerOnlineArtistDetail, artistId to artistName)
    setHidePlayerDetailForNowPlaying(hidePlayerDetailForNowPlaying, false)
    setArtworkHeroActive(artworkHeroActive, false)
}

internal fun showOnlineAlbumDetail(
    playerArtistDetail: MutableState<String?>,
    playerAlbumDetail: MutableState<Pair<String, String>?>,
    playerOnlineArtistDetail: MutableState<Pair<String, String>?>,
    playerOnlineAlbumDetail: MutableState<Pair<String, String>?>,
    hidePlayerDetailForNowPlaying: MutableState<Boolean>,
    artworkHeroActive: MutableState<Boolean>,
    albumId: String,
    albumName: String
) {
    clearPlayerDetailTargets(
        playerArtistDetail,
        playerAlbumDetail,
        playerOnlineArtistDetail,
        playerOnlineAlbumDetail
    )
    // The pair is ordered id first, display name second, as in showOnlineArtistDetail.
    setPlayerOnlineAlbumDetail(playerOnlineAlbumDetail, albumId to albumName)
    setHidePlayerDetailForNowPlaying(hidePlayerDetailForNowPlaying, false)
    setArtworkHeroActive(artworkHeroActive, false)
}

private fun isShowSearch(showSearch: MutableState<Boolean>): Boolean = showSearch.value
internal fun setShowSearch(showSearch: MutableState<Boolean>, value: Boolean) { showSearch.value = value }
private fun isShowHomeMenu(showHomeMenu: MutableState<Boolean>): Boolean = showHomeMenu.value
internal fun setShowHomeMenu(showHomeMenu: MutableState<Boolean>, value: Boolean) { showHomeMenu.value = value }
private fun isPageTransitionRunning(pageTransitionRunning: MutableState<Boolean>): Boolean = pageTransitionRunning.value
private fun setPageTransitionRunning(pageTransitionRunning: MutableState<Boolean>, value: Boolean) { pageTransitionRunning.value = value }
internal fun isLegacyDeleteRetry(legacyDeleteRetry: MutableState<Boolean>): Boolean = legacyDeleteRetry.value
internal fun setLegacyDeleteRetry(legacyDeleteRetry: MutableState<Boolean>, value: Boolean) { legacyDeleteRetry.value = value }
internal fun getQueueFeedbackText(queueFeedbackText: MutableState<String>): String = queueFeedbackText.value
internal fun setQueueFeedbackText(queueFeedbackText: MutableState<String>, value: String) { queueFeedbackText.value = value }
private fun isShowQueueFeedback(showQueueFeedback: MutableState<Boolean>): Boolean = showQueueFeedback.value
internal fun setShowQueueFeedback(showQueueFeedback: MutableState<Boolean>, value: Boolean) { showQueueFeedback.value = value }
private fun getTrackToAddToPlaylist(trackToAddToPlaylist: State<Track?>): Track? = trackToAddToPlaylist.value
private fun getTrackToDelete(trackToDelete: State<Track?>): Track? = trackToDelete.value
internal fun getThemeMode(themeMode: State<String?>): String? = themeMode.value
private fun getNowPlayingTrackId(nowPlayingTrackId: State<Long?>): Long? = nowPlayingTrackId.value
private fun getHeroTrack(heroTrack: State<Track?>): Track? = heroTrack.value

// Result of the system delete confirmation: deletes the pending track when approved,
// otherwise clears the legacy retry flag.
private fun onDeleteResult(
    vm: AppViewModel,
    scope: CoroutineScope,
    context: Context,
    legacyDeleteRetry: MutableState<Boolean>,
    result: ActivityResult
) {
    // The track is read when the result arrives, not when the confirmation was requested. It
    // reflects whatever trackToDelete holds at that moment.
    val track = vm.trackToDelete.value
    // Deletion needs both an approving result and a pending track. Any other result code, or a
    // null track, takes the else branch.
    if (result.resultCode == Activity.RESULT_OK && track != null) {
        // The delete runs in a coroutine launched on scope, so this callback returns before the
        // deletion finishes.
        scope.launch {
            deleteTrackCoroutine(vm, track, context, legacyDeleteRetry)
        }
    } else {
        // Only the retry flag is reset here. trackToDelete keeps its value on the declined or
        // no-track path.
        legacyDeleteRetry.value = false
    }
}
