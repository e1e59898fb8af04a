/*
 * A no-argument callback bound to one track; invoking it passes that track to the view model's
 * file-deletion request.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel

private class DeleteTrackFileAction(
    private val vm: AppViewModel,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        vm.requestDeleteFile(track)
    }
}
