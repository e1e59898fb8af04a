/*
 * Room entity saving a queue's items as JSON, along with its playback state.
 */
package com.cydario.music.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Ids are set by the caller, not generated; QueueSlots defines a fixed one per mode.
 */
@Entity(tableName = "queues")
data class QueueEntity(
  @PrimaryKey val id: Long = 0,
  val name: String,
  val itemsJson: String,
  val currentIndex: Int = 0,
  val positionMs: Long = 0,
  val shuffle: Boolean = false,
  val repeatMode: Int = 0,
  val speed: Float = 1.0f
)
