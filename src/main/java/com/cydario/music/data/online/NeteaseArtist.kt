/*
 * Immutable artist summary with text description and song and album counts.
 */
package com.cydario.music.data.online

data class NeteaseArtist(
    val id: String,
    val name: String,
    val artworkUrl: String?,
    val description: String,
    val musicCount: Int,
    val albumCount: Int,
)
