/*
 * Maps each track-list emission to a sorted list of distinct artist names.
 */
package com.cydario.music.data.repository

import com.cydario.music.util.ArtistNames
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Names that differ only in case keep their first-seen spelling.
 */
fun LibraryRepository.observeArtists(): Flow<List<String>> =
    observeAllTracks().map { tracks ->
        tracks.flatMap { ArtistNames.split(it.artist) }
            .distinctBy { it.lowercase() }
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
    }
