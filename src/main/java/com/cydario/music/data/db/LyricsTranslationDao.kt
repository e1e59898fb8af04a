/*
 * Caches lyric translations per track, lyrics hash and target language. upsert replaces the row
 * sharing those three key columns, and deleteForTrack drops every hash and language for one track.
 */
package com.cydario.music.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cydario.music.data.model.LyricsTranslation

@Dao
interface LyricsTranslationDao {
    @Query(
        """
        SELECT * FROM lyric_translations
        WHERE trackId = :trackId AND lyricsHash = :lyricsHash AND targetLanguage = :targetLanguage
        LIMIT 1
        """,
    )
    /**
     * Returns null on a cache miss, including when only lyricsHash differs.
     */
    suspend fun find(
        trackId: Long,
        lyricsHash: String,
        targetLanguage: String,
    ): LyricsTranslation?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(translation: LyricsTranslation)

    @Query("DELETE FROM lyric_translations WHERE trackId = :trackId")
    suspend fun deleteForTrack(trackId: Long)
}
