/*
 * A no-argument callback that starts playback of a playlist's tracks from a given index and tags
 * the queue with the playlist it came from. The name is read from the mutable state only when the
 * callback runs, so it picks up any rename made after the callback was built.
 */
package com.cydario.music.ui.screens

import androidx.compose.runtime.MutableState
import com.cydario.music.data.model.Track
import com.cydario.music.playback.PlaybackQueueCollection
import com.cydario.music.playback.QueueCollectionType
import com.cydario.music.ui.AppViewModel

internal class PlayPlaylistTracksAction(
    private val vm: AppViewModel,
    private val tracks: List<Track>,
    private val index: Int,
    private val isFavorites: Boolean,
    private val id: Long,
    private val nameState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val playlistName = nameState.value
        vm.playback.playTracks(
            tracks,
            index,
            playlistName,
            queueCollection =
                PlaybackQueueCollection(
                    type = if (isFavorites) QueueCollectionType.LocalFavorites else QueueCollectionType.LocalPlaylist,
                    id = id.toString(),
                    name = playlistName,
                ),
        )
    }
}
