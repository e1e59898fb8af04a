/*
 * Keeps the tracks whose genre field contains the given genre, as judged by GenreNames, and
 * re-emits each filtered list downstream.
 */
package com.cydario.music.data.repository

import com.cydario.music.data.model.Track
import com.cydario.music.metadata.GenreNames
import kotlinx.coroutines.flow.FlowCollector

class GenreTracksCollector(
    private val collector: FlowCollector<List<Track>>,
    private val genre: String,
) : FlowCollector<List<Track>> {

    /**
     * Sorts by title alone, ignoring case. sortedWith is stable, so titles that differ only in
     * case keep their upstream order.
     */
    override suspend fun emit(value: List<Track>) {
        collector.emit(
            value.filter { GenreNames.contains(it.genre, genre) }
                .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title }),
        )
    }
}
