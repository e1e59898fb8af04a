/*
 * Binds one track and the view model into a no-argument callback that appends that track to the
 * playback queue.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel

internal class AddToQueueAction(
    private val vm: AppViewModel,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        vm.addTrackToQueue(track)
    }
}
