/*
 * Converts each list of playlist count rows into a map from playlist id to track count for the
 * downstream collector.
 */
package com.cydario.music.data.repository

import com.cydario.music.data.db.PlaylistTrackCount
import kotlinx.coroutines.flow.FlowCollector

class PlaylistTrackCountsCollector(
    private val collector: FlowCollector<Map<Long, Int>>,
) : FlowCollector<List<PlaylistTrackCount>> {

    override suspend fun emit(value: List<PlaylistTrackCount>) {
        // If a playlistId repeats, associate keeps the last row's count.
        collector.emit(value.associate { it.playlistId to it.trackCount })
    }
}
