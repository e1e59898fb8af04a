/*
 * A no-argument callback bound to one track; invoking it asks the view model to add that track to
 * a playlist.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel

private class AddTrackToPlaylistAction(
    private val vm: AppViewModel,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        vm.requestAddToPlaylist(track)
    }
}
