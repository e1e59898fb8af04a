/*
 * Room table that caches translated lyric lines, stored as JSON text.
 */
package com.cydario.music.data.model

import androidx.room.Entity

/**
 * The composite key keeps one row for each track, lyrics hash and target language.
 */
@Entity(tableName = "lyric_translations", primaryKeys = ["trackId", "lyricsHash", "targetLanguage"])
data class LyricsTranslation(
    val trackId: Long,
    val lyricsHash: String,
    val targetLanguage: String,
    val sourceLanguage: String,
    val translatedLinesJson: String,
    val updatedAt: Long
)
