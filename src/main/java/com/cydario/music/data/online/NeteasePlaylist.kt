/*
 * A NetEase playlist summary, where isLikedCollection marks the account's liked-songs playlist
 * that the repository looks up.
 */
package com.cydario.music.data.online

data class NeteasePlaylist(
    val id: String,
    val name: String,
    val artworkUrl: String?,
    val trackCount: Int,
    val creator: String?,
    val editable: Boolean = false,
    val isLikedCollection: Boolean = false,
    val description: String = "",
)
