package com.cydario.music.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Equality covers every field, so the same id with different play counts compares unequal. Only
 * lastPlayed (0), artworkUri (null) and modifiedSinceScan (false) may be omitted.
 */
@Entity(tableName = "tracks")
data class Track(
    @PrimaryKey val id: Long,
    val uri: String,
    val title: String,
    val artist: String,
    val album: String,
    val albumArtist: String,
    val genre: String,
    val year: Int,
    @ColumnInfo(name = "trackNumber") val trackNo: Int,
    @ColumnInfo(name = "discNumber") val discNo: Int,
    val albumId: Long,
    @ColumnInfo(name = "duration") val durationMs: Long,
    val bitrate: Int,
    val sampleRate: Int,
    val format: String,
    @ColumnInfo(name = "data") val filePath: String,
    val folderPath: String,
    val folderName: String,
    val size: Long,
    val dateAdded: Long,
    val dateModified: Long,
    val lastPlayed: Long = 0L,
    val playCount: Int,
    val rating: Int,
    @ColumnInfo(name = "isFavorite") val favorite: Boolean,
    @ColumnInfo(name = "replayGain") val replayGainTrack: Double?,
    val replayGainAlbum: Double?,
    val lyrics: String?,
    val hasEmbeddedArt: Boolean,
    // URI da capa
    val artworkUri: String? = null,
    // Set by bumpPlayCount; a rescan rewrites the row and clears it.
    val modifiedSinceScan: Boolean = false,
)
