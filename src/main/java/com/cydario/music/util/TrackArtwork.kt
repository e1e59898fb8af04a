package com.cydario.music.util

import android.content.Context
import com.cydario.music.data.model.Track

/**
 * First artwork found for [track]: its own artwork URI, the folder's cover image (or a parent's),
 * the picture embedded in the file, then the system's album art. Blocking I/O: call off the main
 * thread.
 */
suspend fun resolveTrackArtwork(context: Context, track: Track, safTrees: List<String>): String? =
    track.artworkUri
        ?: FolderArtResolver.resolveForPath(context, safTrees, track.folderPath)
        ?: (if (track.hasEmbeddedArt) EmbeddedCoverResolver.resolve(context, track) else null)
        ?: CoverResolver.resolve(context, track.albumId)

/** 185000 ms reads "3:05"; an hour or more reads "1:02:05". */
fun Long.formatDuration(): String {
    val total = this / 1000
    val (h, m, s) = Triple(total / 3600, total / 60 % 60, total % 60)
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
