package com.cydario.music.ui.screens

import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel

/**
 * Bound to one track, so each row needs its own instance.
 */
internal class AddToQueueAction(private val vm: AppViewModel, private val track: Track) : () -> Unit { override fun invoke() { vm.addTrackToQueue(track) } }
