/*
 * Exposes one genre's tracks by collecting the upstream track-list flow through a
 * GenreTracksCollector bound to that genre.
 */
package com.cydario.music.data.repository

import com.cydario.music.data.model.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * ジャンルの全曲。トラックの genre フィールドに指定ジャンルを含む曲を GenreNames で判定する。
 * タイトル順（大文字小文字を無視）で返す。
 */
class GenreTracksFlow(
    private val upstream: Flow<List<Track>>,
    private val genre: String,
) : Flow<List<Track>> {

    /**
     * Every upstream list yields one filtered list, so an update with no matching tracks still
     * emits an empty list.
     */
    override suspend fun collect(collector: FlowCollector<List<Track>>) {
        upstream.collect(GenreTracksCollector(collector, genre))
    }
}
