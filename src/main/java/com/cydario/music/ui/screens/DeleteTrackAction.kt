/*
 * Wraps one track as a no-argument callback that asks the view model to delete its file.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel

internal class DeleteTrackAction(private val vm: AppViewModel, private val track: Track) : () -> Unit { override fun invoke() { vm.requestDeleteFile(track) } }
