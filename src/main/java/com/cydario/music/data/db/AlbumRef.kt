package com.cydario.music.data.db

/** 以「专辑名」分组的专辑视图（同名不同艺人视为不同专辑）。 */
data class AlbumRef(
    val album: String,
    val albumArtist: String,
    val albumId: Long,
    val artworkUri: String?,
    val trackCount: Int,
    val totalDuration: Long,
    val dateAdded: Long,
    val year: Int,
)
