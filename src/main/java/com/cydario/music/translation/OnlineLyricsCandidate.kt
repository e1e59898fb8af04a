/*
 * Pairs a candidate's key, title, artist and duration in milliseconds with its bilingual lyrics.
 */
package com.cydario.music.translation

data class OnlineLyricsCandidate(
    val key: String,
    val title: String,
    val artist: String,
    val durationMs: Long,
    val lyrics: OnlineBilingualLyrics
)
