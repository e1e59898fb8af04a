package com.cydario.music.data.jam

/**
 * When not supplied, durationMs defaults to 0L, score to 0 and clientAddId to null.
 */
data class JamQueueEntry(
    val entryId: String,
    val source: String,
    val sourceId: String,
    val title: String,
    val artist: String,
    val album: String,
    val artworkUrl: String?,
    val durationMs: Long = 0L,
    val requestedBy: String,
    val score: Int = 0,
    val clientAddId: String? = null,
)
