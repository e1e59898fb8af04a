/*
 * Immutable record of one song from an online catalogue, with display text, a duration in
 * milliseconds and playback flags.
 */
package com.cydario.music.data.online

import com.cydario.music.data.model.SourceArtist

/**
 * The artistId, albumId and artists fields have defaults, so callers may omit them.
 */
data class NeteaseSong(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val durationMs: Long,
    val artworkUrl: String?,
    val playable: Boolean,
    val vipRequired: Boolean,
    val artistId: String? = null,
    val albumId: String? = null,
    val artists: List<SourceArtist> = emptyList()
)
