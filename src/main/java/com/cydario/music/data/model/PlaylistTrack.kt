package com.cydario.music.data.model

/**
 * position orders tracks within the playlist given by playlistId.
 */
data class PlaylistTrack(
  val playlistId: Long,
  val trackId: Long,
  val position: Int,
)
