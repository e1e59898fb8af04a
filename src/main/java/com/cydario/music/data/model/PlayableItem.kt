package com.cydario.music.data.model

/**
 * Optional fields default to 0, null or empty, so callers set only what their source supplies.
 */
data class PlayableItem(
    val mediaKey: String,
    val source: MediaSource,
    val sourceId: String,
    val uri: String,
    val title: String,
    val artist: String,
    val album: String,
    val albumArtist: String,
    val genre: String,
    val durationMs: Long,
    val artworkUri: String?,
    val lyrics: String?,
    val format: String,
    val trackNumber: Int = 0,
    val discNumber: Int = 0,
    val sourceArtistId: String? = null,
    val sourceAlbumId: String? = null,
    val sourceArtists: List<SourceArtist> = emptyList(),
    val localTrack: Track? = null
)
