/*
 * Room join row placing a track in a playlist.
 */
package com.cydario.music.data.model

import androidx.room.Entity

/**
 * The composite key stores a track at most once per playlist.
 */
@Entity(tableName = "playlist_tracks", primaryKeys = ["playlistId", "trackId"])
data class PlaylistTrack(
  val playlistId: Long,
  val trackId: Long,
  val position: Int,
)
