package com.cydario.music.data.model

/**
 * Equality covers every field, so the same id with different play counts compares unequal. Only
 * lastPlayed (0) and artworkUri (null) may be omitted.
 */
data class Track(
    val id: Long,
    val uri: String,
    val title: String,
    val artist: String,
    val album: String,
    val albumArtist: String,
    val genre: String,
    val year: Int,
    val trackNo: Int,
    val discNo: Int,
    val albumId: Long,
    val durationMs: Long,
    val bitrate: Int,
    val sampleRate: Int,
    val format: String,
    val filePath: String,
    val folderPath: String,
    val folderName: String,
    val size: Long,
    val dateAdded: Long,
    val dateModified: Long,
    val lastPlayed: Long = 0L,
    val playCount: Int,
    val rating: Int,
    val favorite: Boolean,
    val replayGainTrack: Double?,
    val replayGainAlbum: Double?,
    val lyrics: String?,
    val hasEmbeddedArt: Boolean,
    // URI da capa
    val artworkUri: String? = null
)
