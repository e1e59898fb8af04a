/*
 * Immutable album summary, shared by album search, subscription lists and album detail.
 */
package com.cydario.music.data.online

data class NeteaseAlbum(
    val id: String,
    val name: String,
    val artist: String,
    val artworkUrl: String?,
    val publishTimeMs: Long,
    val songCount: Int,
    val description: String,
)
