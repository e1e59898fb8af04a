/*
 * Holds a track list and a start index so a click can start playback of the artist's tracks from
 * that position.
 */
package com.cydario.music.ui.screens

import androidx.compose.runtime.State
import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel

internal class ArtistPlayTracksAction(
    private val vm: AppViewModel,
    private val index: Int,
    private val artist: String,
    private val tracks: State<List<Track>>
) : () -> Unit {
    override fun invoke() {
        // The tracks are read when invoked, not when the action is built.
        vm.playback.playTracks(tracks.value, index, "艺术家：$artist")
    }
}
