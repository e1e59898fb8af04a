/*
 * A no-argument callback bound to one track; invoking it asks the view model to remove that track
 * from the queue.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel

private class RemoveTrackFromQueueAction(
    private val vm: AppViewModel,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        vm.removeTrackFromQueue(track)
    }
}
