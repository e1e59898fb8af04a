package com.cydario.music.playback

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.cydario.music.data.model.Track
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Returns every queue index exactly once, in the order playback would visit them. Without shuffle,
 * or with an empty timeline, this is plain index order.
 */
internal fun Player.playbackTraversalOrder(): List<Int> {
    if (mediaItemCount <= 0) return emptyList()
    if (!shuffleModeEnabled || currentTimeline.isEmpty) return (0 until mediaItemCount).toList()
    val timeline = currentTimeline
    // With shuffle on, walk backward from the current item to the start of the shuffled order. The
    // set stops the walk if the timeline loops back on itself.
    var index = currentMediaItemIndex.coerceIn(0, mediaItemCount - 1)
    val seenBackward = mutableSetOf(index)
    while (true) {
        val previous = timeline.getPreviousWindowIndex(index, Player.REPEAT_MODE_OFF, true)
        if (previous == C.INDEX_UNSET || !seenBackward.add(previous)) break
        index = previous
    }
    val ordered = mutableListOf<Int>()
    val seen = linkedSetOf<Int>()
    // Follow the shuffled order forward. The walk stops at the end or at the first index it has
    // already visited.
    while (index != C.INDEX_UNSET && seen.add(index)) {
        if (index in 0 until mediaItemCount) ordered += index
        index = timeline.getNextWindowIndex(
            index,
            Player.REPEAT_MODE_OFF,
            true,
        )
    }
    // Any in-range index the walk never reached is appended in natural order, so none is dropped.
    for (missing in 0 until mediaItemCount) {
        if (missing !in seen) ordered += missing
    }
    return ordered
}

/**
 * Null light keeps existing. A different id means light replaces it outright. Otherwise a
 * non-blank light URI wins, and every other field keeps existing's value unless that value is
 * blank, zero or null.
 */
internal fun mergeTrack(existing: Track?, light: Track?): Track? {
    if (light == null) return existing
    if (existing == null || existing.id != light.id) return light
    return existing.copy(
        uri = if (light.uri.isNotBlank()) light.uri else existing.uri,
        title = if (existing.title.isNotBlank()) existing.title else light.title,
        artist = if (existing.artist.isNotBlank()) existing.artist else light.artist,
        album = if (existing.album.isNotBlank()) existing.album else light.album,
        albumArtist = if (existing.albumArtist.isNotBlank()) existing.albumArtist else light.albumArtist,
        genre = if (existing.genre.isNotBlank()) existing.genre else light.genre,
        durationMs = if (existing.durationMs > 0) existing.durationMs else light.durationMs,
        lyrics = existing.lyrics ?: light.lyrics,
        artworkUri = existing.artworkUri ?: light.artworkUri,
    )
}

internal suspend fun <T> ListenableFuture<T>.await(): T = suspendCancellableCoroutine { cont ->
    Futures.addCallback(this, object : FutureCallback<T> {
        // Result is dropped if the coroutine is no longer active.
        override fun onSuccess(result: T) { if (cont.isActive) cont.resume(result) }
        override fun onFailure(t: Throwable) { if (cont.isActive) cont.resumeWithException(t) }
    }, MoreExecutors.directExecutor())
}

fun trackFromMediaItem(mi: MediaItem): Track? {
    val md = mi.mediaMetadata
    val extras = md.extras
    // Id is -1 when extras or the "track_id" key are absent.
    val id = extras?.getLong("track_id", -1L) ?: -1L
    // Only items with a local playback URI can be mapped to a track.
    val lc = mi.localConfiguration ?: return null
    val uriStr = lc.uri?.toString() ?: return null
    return Track(
        id = id,
        uri = uriStr,
        title = md.title?.toString() ?: "未知标题",
        artist = md.artist?.toString().orEmpty(),
        album = md.albumTitle?.toString().orEmpty(),
        albumArtist = md.albumArtist?.toString().orEmpty(),
        genre = md.genre?.toString().orEmpty(),
        trackNumber = md.trackNumber ?: 0,
        discNumber = md.discNumber ?: 0,
        albumId = extras?.getLong("album_id", 0L) ?: 0L,
        format = extras?.getString("format").orEmpty(),
        filePath = extras?.getString("file_path").orEmpty(),
        folderPath = extras?.getString("folder_path").orEmpty(),
        folderName = extras?.getString("folder_name").orEmpty(),
        dateModifiedSec = extras?.getLong("date_modified", 0L) ?: 0L,
        lyrics = extras?.getString("lyrics"),
        artworkUri = extras?.getString("source_artwork_uri"),
    )
}
