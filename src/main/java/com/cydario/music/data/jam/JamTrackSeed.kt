/*
 * Track metadata; only sourceId, title and artist must be supplied.
 */
package com.cydario.music.data.jam

data class JamTrackSeed(
    val sourceId: String,
    val title: String,
    val artist: String,
    val album: String = "",
    val artworkUrl: String? = null,
    val durationMs: Long = 0L
)
