package com.cydario.music.data.model

/** Fixed queue IDs per playback source mode. */
object QueueSlots {
  const val LOCAL: Long = 0L
  const val ONLINE: Long = 1L

  /**
   * The when is exhaustive, so a new mode won't compile until given a slot.
   */
  fun forMode(mode: PlaybackSourceMode): Long = when (mode) {
    PlaybackSourceMode.Local -> LOCAL
    PlaybackSourceMode.Online -> ONLINE
  }
}
