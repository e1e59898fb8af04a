package com.cydario.music.data.model

/**
 * Translated lines are kept as raw JSON text, unparsed here.
 */
data class LyricsTranslation(
    val trackId: Long,
    val lyricsHash: String,
    val targetLanguage: String,
    val sourceLanguage: String,
    val translatedLinesJson: String,
    val updatedAt: Long
)
