/*
 * Binds one track and the view model into a no-argument callback that asks the view model to add
 * that track to a playlist.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel

internal class AddToPlaylistAction(
    private val vm: AppViewModel,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        vm.requestAddToPlaylist(track)
    }
}
