/*
 * Adapts an upstream track-list flow into a flow of genre names by collecting it through
 * GenreListCollector.
 */
package com.cydario.music.data.repository

import com.cydario.music.data.model.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * ジャンル一覧。トラックの genre フィールドから各ジャンルを取り出し、
 * 正規化比較（lowercase）で重複を潰す。大文字小文字を無視した順で返す。
 */
class GenreListFlow(
    private val upstream: Flow<List<Track>>,
) : Flow<List<String>> {

    /**
     * Emits one genre list per upstream emission, each built from that whole list.
     */
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(GenreListCollector(collector))
    }
}
