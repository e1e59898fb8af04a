/*
 * Turns each upstream track list into a sorted list of distinct genre names pulled from every
 * track's genre field.
 */
package com.cydario.music.data.repository

import com.cydario.music.data.model.Track
import com.cydario.music.metadata.GenreNames
import kotlinx.coroutines.flow.FlowCollector

class GenreListCollector(
    private val collector: FlowCollector<List<String>>,
) : FlowCollector<List<Track>> {

    /**
     * distinctBy keeps the first spelling seen, so "Rock" followed by "rock" yields only "Rock".
     * An empty track list emits an empty list.
     */
    override suspend fun emit(value: List<Track>) {
        collector.emit(
            value.flatMap { GenreNames.values(it.genre) }
                .distinctBy { it.lowercase() }
                .sortedWith(String.CASE_INSENSITIVE_ORDER),
        )
    }
}
