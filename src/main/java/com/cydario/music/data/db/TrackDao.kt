/*
 * Room DAO over the tracks table. Scan results arrive through upsert and upsertAll, and screens
 * observe Flows that re-emit whenever tracks changes. Artist, album, folder and genre groupings
 * are computed in SQL, and folder paths are cut from the data path rather than stored.
 */
package com.cydario.music.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cydario.music.data.model.Track
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackDao {
    /**
     * REPLACE swaps in the whole row, so play count, favorite flag and every other field take the
     * values carried by the passed Track.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(tracks: List<Track>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(track: Track)

    @Query("SELECT * FROM tracks ORDER BY dateAdded DESC")
    fun observeAll(): Flow<List<Track>>

    @Query("SELECT * FROM tracks WHERE isFavorite = 1 ORDER BY title")
    fun observeFavorites(): Flow<List<Track>>

    @Query(
        "SELECT * FROM tracks WHERE title LIKE '%' || :q || '%' " +
            "OR artist LIKE '%' || :q || '%' OR album LIKE '%' || :q || '%' ORDER BY title",
    )
    /**
     * q is matched as a substring of title, artist or album, ignoring ASCII case. A % or _ inside
     * q acts as a wildcard, and an empty q matches every row with any of those columns non-null.
     */
    fun search(q: String): Flow<List<Track>>

    @Query("SELECT * FROM tracks WHERE artist = :artist ORDER BY album, discNumber, trackNumber")
    fun observeByArtist(artist: String): Flow<List<Track>>

    @Query(
        "SELECT * FROM tracks WHERE album = :album AND albumArtist = :albumArtist ORDER BY discNumber, trackNumber",
    )
    fun observeByAlbum(album: String, albumArtist: String): Flow<List<Track>>

    /**
     * Null and empty artists collapse into one '<unknown>' entry, while names differing only in
     * letter case stay separate.
     */
    @Query("SELECT DISTINCT(ifnull(nullif(artist, ''), '<unknown>')) AS name FROM tracks ORDER BY name")
    fun observeArtists(): Flow<List<String>>

    @Query(
        "SELECT album, albumArtist, MIN(albumId) AS albumId, MIN(artworkUri) AS artworkUri, " +
            "COUNT(*) AS trackCount, SUM(duration) AS totalDuration, MAX(dateAdded) AS dateAdded, " +
            "MIN(year) AS year FROM tracks " +
            "GROUP BY album, albumArtist ORDER BY album",
    )
    /**
     * Returns one row per album and albumArtist pair, with aggregates settling per-track
     * differences. For example, tracks from 2001, 2003 and 2003 give year 2001, trackCount 3 and
     * the newest dateAdded, and the smallest albumId and artworkUri win.
     */
    fun observeAlbums(): Flow<List<AlbumRef>>

    @Query("SELECT * FROM tracks ORDER BY dateAdded DESC LIMIT :limit")
    fun observeRecentlyAdded(limit: Int): Flow<List<Track>>

    @Query("SELECT * FROM tracks WHERE playCount > 0 ORDER BY playCount DESC LIMIT :limit")
    fun observeMostPlayed(limit: Int): Flow<List<Track>>

    /**
     * lastPlayed 0 means never played, the 4→5 migration default, so those tracks are excluded.
     */
    @Query("SELECT * FROM tracks WHERE lastPlayed > 0 ORDER BY lastPlayed DESC LIMIT :limit")
    fun observeRecentlyPlayed(limit: Int): Flow<List<Track>>

    /** 按「所在文件夹（音频文件真实目录）」分组的列表：每条代表一个存有音频的文件夹。 */
    @Query(
        "SELECT DISTINCT " +
            "substr(data, 1, length(rtrim(data, replace(data, '/', ''))) - 1) AS folderPath, " +
            "replace(substr(data, 1, length(rtrim(data, replace(data, '/', ''))) - 1), rtrim(substr(data, 1, length(rtrim(data, replace(data, '/', ''))) - 1), replace(substr(data, 1, length(rtrim(data, replace(data, '/', ''))) - 1), '/', '')), '') AS folderName " +
            "FROM tracks",
    )
    /**
     * folderPath cuts data at its last '/': rtrim strips the trailing run of non-slash characters,
     * and the slash is then dropped, so /music/pop/a.mp3 gives /music/pop. folderName removes
     * folderPath's own prefix up to its last slash, giving pop.
     */
    fun observeFolders(): Flow<List<FolderRef>>

    @Query(
        "SELECT * FROM tracks " +
            "WHERE folderName = :folderName COLLATE NOCASE " +
            "ORDER BY album COLLATE NOCASE, discNumber, trackNumber, title COLLATE NOCASE",
    )
    /**
     * Matches the stored folderName column ignoring case, so same-named folders at different paths
     * come back together.
     */
    fun observeByFolderName(folderName: String): Flow<List<Track>>

    @Query(
        "SELECT * FROM tracks " +
            "WHERE substr(data, 1, length(rtrim(data, replace(data, '/', ''))) - 1) = :folder " +
            "ORDER BY album COLLATE NOCASE, discNumber, trackNumber, title COLLATE NOCASE",
    )
    /**
     * Uses the same last-slash cut with exact equality, so only files directly in folder match,
     * unlike observeByPathPrefix, which also reaches subfolders.
     */
    fun observeByFolder(folder: String): Flow<List<Track>>

    /** 按目录前缀查曲目，返回流式列表。 */
    @Query("SELECT * FROM tracks WHERE data LIKE :dir || '%' ORDER BY title")
    fun observeByPathPrefix(dir: String): Flow<List<Track>>

    /** 删除不在 keepIds 中的歌曲（清理库里已不存在的旧数据）。 */
    @Query("DELETE FROM tracks WHERE id NOT IN (:keepIds)")
    suspend fun deleteMissing(keepIds: List<Long>)

    /**
     * An empty ids list deletes nothing.
     */
    @Query("DELETE FROM tracks WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    @Query("SELECT COUNT(*) FROM tracks")
    suspend fun count(): Int

    /** 同一 albumId 下库里有几首歌。 */
    @Query("SELECT COUNT(*) FROM tracks WHERE albumId = :albumId")
    suspend fun distinctAlbumCount(albumId: Long): Int

    /** 库里最新入库的一首歌。 */
    @Query("SELECT * FROM tracks ORDER BY dateAdded DESC LIMIT 1")
    suspend fun latestAdded(): Track?

    /** 某艺人名下任选一首。 */
    @Query("SELECT * FROM tracks WHERE artist = :artist LIMIT 1")
    suspend fun firstByArtist(artist: String): Track?

    @Query("SELECT * FROM tracks WHERE id = :id")
    suspend fun byId(id: Long): Track?

    @Query(
        "UPDATE tracks SET playCount = playCount + 1, lastPlayed = :ts, modifiedSinceScan = 1 WHERE id = :id",
    )
    /**
     * The increment happens inside one UPDATE with no prior read, and an unknown id changes no
     * row. ts goes into lastPlayed unchanged; the migration fills that column in milliseconds.
     */
    suspend fun bumpPlayCount(id: Long, ts: Long)

    @Query("DELETE FROM tracks")
    suspend fun clear()

    // —— 分类字段（不打 modifiedSinceScan 标记） ——

    @Query("UPDATE tracks SET isFavorite = :fav WHERE id = :id")
    suspend fun setFavorite(id: Long, fav: Boolean)

    @Query("UPDATE tracks SET rating = :rating WHERE id = :id")
    suspend fun setRating(id: Long, rating: Int)

    @Query("UPDATE tracks SET genre = :genre WHERE id = :id")
    suspend fun setGenre(id: Long, genre: String)

    /** 批量设置指定歌曲的流派。 */
    @Query("UPDATE tracks SET genre = :genre WHERE id IN (:ids)")
    suspend fun setGenreForIds(ids: List<Long>, genre: String)

    /**
     * All seven columns are written together, so unchanged fields must be passed with their
     * current values.
     */
    @Query("UPDATE tracks SET title = :title, artist = :artist, album = :album, albumArtist = :albumArtist, genre = :genre, year = :year, trackNumber = :trackNo WHERE id = :id")
    suspend fun updateTags(id: Long, title: String, artist: String, album: String, albumArtist: String, genre: String, year: Int, trackNo: Int)

    /**
     * Passing null clears the stored gain.
     */
    @Query("UPDATE tracks SET replayGain = :g WHERE id = :id")
    suspend fun setReplayGain(id: Long, g: Double?)

    @Query("UPDATE tracks SET lyrics = :l WHERE id = :id")
    suspend fun setLyrics(id: Long, l: String?)

    @Query("SELECT DISTINCT genre FROM tracks WHERE genre IS NOT NULL AND genre != '' ORDER BY genre")
    fun observeGenres(): Flow<List<String>>

    @Query("SELECT * FROM tracks WHERE genre = :genre ORDER BY title")
    fun observeByGenre(genre: String): Flow<List<Track>>

    /**
     * For example, minRating 4 returns tracks rated 4 and up, highest rating first, then by title.
     */
    @Query("SELECT * FROM tracks WHERE rating >= :minRating ORDER BY rating DESC, title")
    fun observeRated(minRating: Int): Flow<List<Track>>
}
