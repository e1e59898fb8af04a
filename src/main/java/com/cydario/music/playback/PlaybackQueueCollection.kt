package com.cydario.music.playback

/** Identifies the collection a playback queue was built from. */
data class PlaybackQueueCollection(
    val type: QueueCollectionType,
    val id: String,
    val name: String,
) {
    /** "type:id:name", as the service keeps it with the queue. */
    fun encode() = "${type.name}:$id:$name"

    companion object {
        fun decode(text: String?): PlaybackQueueCollection? {
            val parts = text?.split(':', limit = 3)?.takeIf { it.size == 3 } ?: return null
            val type = QueueCollectionType.entries.firstOrNull { it.name == parts[0] } ?: return null
            return PlaybackQueueCollection(type, parts[1], parts[2])
        }
    }
}
