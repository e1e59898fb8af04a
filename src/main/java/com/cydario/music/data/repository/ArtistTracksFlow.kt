/*
 * Exposes one artist's tracks by collecting the upstream track-list flow through an
 * ArtistTracksCollector bound to that artist.
 */
package com.cydario.music.data.repository

import com.cydario.music.data.model.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * アーティストの全曲。トラックの artist を分割し、各名義を大文字小文字を無視して照合する。
 * 完全一致のみ（部分一致なし: A と A2 は別アーティスト）。
 */
class ArtistTracksFlow(
    private val upstream: Flow<List<Track>>,
    private val artist: String,
) : Flow<List<Track>> {

    /**
     * Each call collects upstream anew, wrapping the caller's collector in a fresh filter.
     */
    override suspend fun collect(collector: FlowCollector<List<Track>>) {
        upstream.collect(ArtistTracksCollector(collector, artist))
    }
}
