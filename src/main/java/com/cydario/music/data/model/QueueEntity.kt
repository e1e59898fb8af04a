package com.cydario.music.data.model

/**
 * Defaults give a fresh queue: item 0, position 0 ms, no shuffle, speed 1.0.
 */
data class QueueEntity(
  val id: Long = 0,
  val name: String,
  val itemsJson: String,
  val currentIndex: Int = 0,
  val positionMs: Long = 0,
  val shuffle: Boolean = false,
  val repeatMode: Int = 0,
  val speed: Float = 1.0f
)
