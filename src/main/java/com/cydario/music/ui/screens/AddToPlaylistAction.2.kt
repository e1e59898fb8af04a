package com.cydario.music.ui.screens

import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel

/**
 * Only calls vm.requestAddToPlaylist; nothing is added to a playlist here.
 */
internal class AddToPlaylistAction(private val vm: AppViewModel, private val track: Track) : () -> Unit { override fun invoke() { vm.requestAddToPlaylist(track) } }
