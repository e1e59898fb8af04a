/*
 * Immutable record of one song's file and tag fields, keyed by songId; path, artworkUri and
 * contentUri may be null.
 */
package com.cydario.music.data.online

/**
 * As a data class, equality covers all nine fields, so two records with the same songId can still
 * differ.
 */
data class DownloadedMetadata(
    val songId: String,
    val path: String?,
    val displayName: String,
    val size: Long,
    val title: String,
    val artist: String,
    val album: String,
    val artworkUri: String?,
    val contentUri: String? = null
)
