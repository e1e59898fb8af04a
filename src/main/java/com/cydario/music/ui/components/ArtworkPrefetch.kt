/*
 * Prefetches artwork thumbnails for the tracks just past the visible rows of a lazy list, in the
 * direction of scrolling. A snapshot flow reports each new visible index range. For each range,
 * artwork URIs are resolved on the IO dispatcher and Coil requests are queued at the thumbnail
 * size. The requests from one range are disposed when the next range arrives or the effect
 * restarts.
 */
package com.cydario.music.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import coil.imageLoader
import coil.request.ImageRequest

import com.cydario.music.data.model.Track
import com.cydario.music.util.Prefs
import com.cydario.music.util.resolveTrackArtwork

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

/** Prefetch disponibil pe listele care știu lista completă de track-uri. */
@Composable
fun TrackArtworkPrefetch(
    tracks: List<Track>,
    listState: LazyListState,
    windowSize: Int = 12,
    itemIndexOffset: Int = 0,
) {
    val context = LocalContext.current
    val thumbnailPx = with(LocalDensity.current) { 46.dp.roundToPx() }
    // The folder list is read again only when the track count or the context changes.
    val safTrees = remember(tracks.size, context) {
        val prefs = Prefs.get(context)
        (Prefs.scanFolders(prefs) + (prefs.getStringSet("saf_trees", emptySet()) ?: emptySet())).toList()
    }
    LaunchedEffect(tracks, listState, thumbnailPx, safTrees, itemIndexOffset) {
        var lastFirst = 0
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.let { visible ->
                if (visible.isEmpty()) null else visible.first().index to visible.last().index
            }
        }.distinctUntilChanged().collectLatest { range ->
            if (range == null || tracks.isEmpty()) return@collectLatest
            // The offset turns list item indices into track indices; with offset 1, visible items
            // 1..10 become tracks 0..9.
            val first = (range.first - itemIndexOffset).coerceIn(tracks.indices)
            val last = (range.second - itemIndexOffset).coerceIn(tracks.indices)
            // An unchanged first index counts as ascending, and so does the first range, because
            // lastFirst starts at 0.
            val ascending = first >= lastFirst
            lastFirst = first
            // Prefetch in the direction of scrolling, nearest items first.
            val ahead = if (ascending) {
                (last + 1..minOf(tracks.lastIndex, last + windowSize)).toList()
            } else {
                (maxOf(0, first - windowSize) until first).reversed()
            }
            // With 30 tracks, last 9 and window 12, the ascending indices are 10..21; with first
            // 5, the descending indices are 4 down to 0.
            val uris = withContext(Dispatchers.IO) {
                ahead.mapNotNull { index -> resolveTrackArtwork(context, tracks[index], safTrees) }.distinct()
            }
            val jobs = uris.map { artworkUri ->
                context.imageLoader.enqueue(
                    ImageRequest.Builder(context)
                        .data(artworkUri)
                        .size(thumbnailPx)
                        .crossfade(false)
                        .build(),
                )
            }
            // Keep the requests alive until the visible range changes, then cancel them.
            try {
                // collectLatest cancels this wait when a new range is emitted.
                awaitCancellation()
            } finally {
                jobs.forEach { it.dispose() }
            }
        }
    }
}
