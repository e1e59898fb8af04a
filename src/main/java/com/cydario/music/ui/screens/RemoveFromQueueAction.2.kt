package com.cydario.music.ui.screens

import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel

/**
 * Bound to one track; invoking removes exactly that track via vm.
 */
internal class RemoveFromQueueAction(private val vm: AppViewModel, private val track: Track) : () -> Unit { override fun invoke() { vm.removeTrackFromQueue(track) } }
