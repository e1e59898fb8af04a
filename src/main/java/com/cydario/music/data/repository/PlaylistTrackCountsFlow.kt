package com.cydario.music.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 把上游发出的 (歌单 ID, 歌曲数) 列表逐个转换为 歌单 ID → 歌曲数 的映射后交给下游。 */
class PlaylistTrackCountsFlow(
    private val source: Flow<List<Pair<Long, Int>>>,
) : Flow<Map<Long, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, Int>>) {
        // Duplicate playlist IDs in one list collapse into one entry, and the later count wins.
        source.collect { rows ->
            collector.emit(rows.toMap())
        }
    }
}
