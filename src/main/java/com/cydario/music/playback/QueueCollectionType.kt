package com.cydario.music.playback

/**
 * Type of collection a queue was built from.
 */
enum class QueueCollectionType {
    LocalPlaylist,
    LocalFavorites,
    NeteasePlaylist,
    NeteaseLiked,
}
