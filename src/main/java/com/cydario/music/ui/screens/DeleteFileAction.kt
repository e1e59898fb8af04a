/*
 * Binds one track and the view model into a no-argument callback that asks the view model to
 * delete that track's file.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel

internal class DeleteFileAction(
    private val vm: AppViewModel,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        vm.requestDeleteFile(track)
    }
}
