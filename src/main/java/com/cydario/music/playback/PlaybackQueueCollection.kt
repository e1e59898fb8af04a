package com.cydario.music.playback

/** Identifies the collection a playback queue was built from. */
data class PlaybackQueueCollection(
    val type: QueueCollectionType,
    val id: String,
    val name: String,
)
