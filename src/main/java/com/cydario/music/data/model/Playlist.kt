/*
 * Room entity storing one playlist per row.
 */
package com.cydario.music.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room generate the key on insert.
 */
@Entity(tableName = "playlists")
data class Playlist(
  @PrimaryKey(autoGenerate = true) val id: Long = 0,
  val name: String,
  val coverUri: String? = null,
  val dateCreated: Long = System.currentTimeMillis(),
  val isFavorite: Boolean = false,
)
