package com.cydario.music.ui.components

import android.content.Context
import com.cydario.music.data.model.Track
import com.cydario.music.util.resolveTrackArtwork
import kotlinx.coroutines.CoroutineScope

/** Resolves the artwork location for [track], also looking through the given SAF trees. */
internal class ResolveAlbumArt(
    private val context: Context,
    private val track: Track,
    private val safTrees: List<String>,
) : suspend (CoroutineScope) -> String? {

    /**
     * Runs in the caller's coroutine context with no dispatcher switch here; a null result must be
     * handled by callers.
     */
    override suspend fun invoke(scope: CoroutineScope): String? =
        resolveTrackArtwork(context, track, safTrees)
}
