/*
 * Room DAO for playlists and their playlist_tracks membership rows, which are ordered by the
 * position column. Flow methods re-emit whenever the tables they read change. The favorites
 * playlist is listed first and delete skips it. Playlists without membership rows get no entry
 * from observeTrackCounts.
 */
package com.cydario.music.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cydario.music.data.model.Playlist
import com.cydario.music.data.model.PlaylistTrack
import com.cydario.music.data.model.Track
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {
    /**
     * Favorites come first, then higher ids first.
     */
    @Query("SELECT * FROM playlists ORDER BY isFavorite DESC, id DESC")
    fun observeAll(): Flow<List<Playlist>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(playlist: Playlist): Long

    @Query("SELECT * FROM playlists WHERE id = :id")
    suspend fun byId(id: Long): Playlist?

    @Query("SELECT id FROM playlists WHERE isFavorite = 1 LIMIT 1")
    suspend fun favoriteId(): Long?

    @Query("DELETE FROM playlists WHERE id = :id AND isFavorite = 0")
    suspend fun delete(id: Long)

    /**
     * Overwrites coverUri as well, so passing null clears the cover.
     */
    @Query("UPDATE playlists SET name = :name, coverUri = :coverUri WHERE id = :id")
    suspend fun updateInfo(id: Long, name: String, coverUri: String?)

    @Query("UPDATE playlists SET coverUri = :coverUri WHERE id = :id")
    suspend fun updateCover(id: Long, coverUri: String?)

    /**
     * Membership rows that hit a key conflict are skipped without error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTracks(items: List<PlaylistTrack>)

    /**
     * Removes only membership rows; the tracks themselves stay.
     */
    @Query("DELETE FROM playlist_tracks WHERE playlistId = :playlistId")
    suspend fun clearTracks(playlistId: Long)

    /** 从所有歌单中移除某首歌。 */
    @Query("DELETE FROM playlist_tracks WHERE trackId = :trackId")
    suspend fun removeTrackEverywhere(trackId: Long)

    @Query(
        """
        SELECT t.* FROM tracks t
        JOIN playlist_tracks pt ON pt.trackId = t.id
        WHERE pt.playlistId = :playlistId
        ORDER BY pt.position
        """,
    )
    /**
     * Despite its name, emits every track of the playlist in position order with no limit. The
     * inner join drops memberships whose track row is missing.
     */
    fun observeRecentTracks(playlistId: Long): Flow<List<Track>>

    @Query("SELECT * FROM playlist_tracks WHERE playlistId = :playlistId ORDER BY position")
    suspend fun tracksOf(playlistId: Long): List<PlaylistTrack>

    /** 各歌单的歌曲数，一次性聚合。 */
    @Query("SELECT playlistId, COUNT(*) AS trackCount FROM playlist_tracks GROUP BY playlistId")
    fun observeTrackCounts(): Flow<List<PlaylistTrackCount>>
}
