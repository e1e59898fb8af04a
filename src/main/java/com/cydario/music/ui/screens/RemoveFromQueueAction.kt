/*
 * Binds one track and the view model into a no-argument callback that removes that track from the
 * playback queue.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel

internal class RemoveFromQueueAction(
    private val vm: AppViewModel,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        vm.removeTrackFromQueue(track)
    }
}
