/*
 * Gives every row of the artist track list the same "track" content type.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.model.Track

private class ArtistTrackContentType(
    private val items: List<Track>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Throws if the index is out of range.
        items[index]
        return "track"
    }
}
