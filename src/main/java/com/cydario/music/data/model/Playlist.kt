package com.cydario.music.data.model

/**
 * id defaults to 0; dateCreated reads the clock when each instance is constructed.
 */
data class Playlist(
  val id: Long = 0,
  val name: String,
  val coverUri: String? = null,
  val dateCreated: Long = System.currentTimeMillis(),
)
