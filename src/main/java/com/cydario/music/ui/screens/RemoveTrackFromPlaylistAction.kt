/*
 * A callback that removes one track from a playlist in a launched coroutine and then reloads the
 * playlist's tracks into shared state, so the screen shows the change.
 */
package com.cydario.music.ui.screens

import androidx.compose.runtime.MutableState
import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveTrackFromPlaylistAction(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val id: Long,
    private val track: Track,
    private val regularTracks: MutableState<List<Track>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            vm.repo.removeFromPlaylist(id, setOf(track.id))
            // The reload runs only after the removal returns, so the state matches the repository
            // instead of a locally edited list.
            regularTracks.value = vm.repo.playlistTracks(id)
        }
    }
}
