/*
 * Declares the Room database over five entity tables at schema version 5, stored in cydario.db.
 * create registers two migrations: 3→4 adds the lyric_translations table, and 4→5 adds and
 * backfills tracks.lastPlayed. Any other version gap falls back to dropping and recreating every
 * table. On first creation, a callback inserts the favorites playlist that PlaylistDao finds
 * through isFavorite = 1.
 */
package com.cydario.music.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.cydario.music.data.model.LyricsTranslation
import com.cydario.music.data.model.Playlist
import com.cydario.music.data.model.PlaylistTrack
import com.cydario.music.data.model.QueueEntity
import com.cydario.music.data.model.Track
import com.cydario.music.data.repository.SmartKind

/**
 * With exportSchema off no schema file is written, so a version bump needs a matching Migration
 * here, or the destructive fallback erases user data.
 */
@Database(
    entities = [
        Track::class,
        Playlist::class,
        PlaylistTrack::class,
        QueueEntity::class,
        LyricsTranslation::class,
    ],
    version = 5,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun trackDao(): TrackDao
    abstract fun playlistDao(): PlaylistDao
    abstract fun queueDao(): QueueDao
    abstract fun lyricsTranslationDao(): LyricsTranslationDao

    companion object {
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Room validates the migrated table against the LyricsTranslation entity, so
                // names, types, NOT NULL flags and the composite key must match it exactly.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS `lyric_translations` (
                        `trackId` INTEGER NOT NULL,
                        `lyricsHash` TEXT NOT NULL,
                        `targetLanguage` TEXT NOT NULL,
                        `sourceLanguage` TEXT NOT NULL,
                        `translatedLinesJson` TEXT NOT NULL,
                        `updatedAt` INTEGER NOT NULL,
                        PRIMARY KEY(`trackId`, `lyricsHash`, `targetLanguage`)
                    )""",
                )
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            // Backfill example: dateModified 1700000000 is below 100000000000 and becomes
            // 1700000000000. A value at or above that threshold is kept, and tracks with playCount
            // 0 keep the default 0.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE `tracks` ADD COLUMN `lastPlayed` INTEGER NOT NULL DEFAULT 0",
                )
                // 用 dateModified 兜底填充已播放歌曲的 lastPlayed；秒级时间戳换算为毫秒。
                db.execSQL(
                    """UPDATE `tracks` SET `lastPlayed` = CASE
                        WHEN `dateModified` > 0 AND `dateModified` < 100000000000
                            THEN `dateModified` * 1000
                        ELSE `dateModified`
                    END WHERE `playCount` > 0""",
                )
            }
        }

        /**
         * Each call builds a new database object over the same file.
         */
        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "cydario.db")
                .addMigrations(MIGRATION_3_4, MIGRATION_4_5)
                .fallbackToDestructiveMigration()
                .addCallback(object : Callback() {
                    // The favorite playlist is made once, with the tables.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        // isFavorite is written as the literal 1, which PlaylistDao.delete refuses
                        // to remove; the creation time is in milliseconds.
                        db.execSQL(
                            "INSERT INTO playlists (name, dateCreated, isFavorite) VALUES (?, ?, 1)",
                            arrayOf<Any>(SmartKind.Favorites.label, System.currentTimeMillis()),
                        )
                    }
                })
                .build()
    }
}
