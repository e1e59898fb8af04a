/*
 * Filters each upstream track list down to tracks credited to the given artist, then sorts them by
 * album, disc number and track number before handing the list downstream.
 */
package com.cydario.music.data.repository

import com.cydario.music.data.model.Track
import com.cydario.music.util.ArtistNames
import kotlinx.coroutines.flow.FlowCollector

class ArtistTracksCollector(
    private val collector: FlowCollector<List<Track>>,
    private val artist: String,
) : FlowCollector<List<Track>> {

    override suspend fun emit(value: List<Track>) {
        // A track matches if any one of its split names equals artist, ignoring case. Albums
        // compare lowercased, so "Abc" and "abc" group together, and ties fall back to disc
        // number, then track number.
        collector.emit(
            value.filter { track ->
                ArtistNames.split(track.artist).any { it.equals(artist, ignoreCase = true) }
            }.sortedWith(
                compareBy(
                    { it.album.lowercase() },
                    { it.discNo },
                    { it.trackNo },
                ),
            ),
        )
    }
}
