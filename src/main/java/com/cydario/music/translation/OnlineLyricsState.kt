/*
 * Immutable snapshot of one track's online lyrics: synced text, per-line translations, provider,
 * and alternative candidates, with separate loading and error fields for the main lyrics and the
 * alternatives.
 */
package com.cydario.music.translation

/**
 * All defaults together give an empty state, with trackId -1L.
 */
data class OnlineLyricsState(
    val trackId: Long = -1L,
    val queryHash: String = "",
    val syncedLyrics: String? = null,
    val translatedLines: List<String?> = emptyList(),
    val provider: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val alternatives: List<OnlineLyricsCandidate> = emptyList(),
    val alternativesLoading: Boolean = false,
    val alternativesError: String? = null,
) {
    /**
     * Null, empty or whitespace-only syncedLyrics counts as having no lyrics.
     */
    val hasOnlineLyrics: Boolean
        get() = !syncedLyrics.isNullOrBlank()
}
