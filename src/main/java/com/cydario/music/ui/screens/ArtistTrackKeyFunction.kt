/*
 * Turns an (index, track) key function into an index-only key lookup over a fixed list.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.model.Track

private class ArtistTrackKeyFunction(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
