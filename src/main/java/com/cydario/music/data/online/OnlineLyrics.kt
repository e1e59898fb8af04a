/*
 * Lyrics text with an optional translation and version, where every field may be null.
 */
package com.cydario.music.data.online

data class OnlineLyrics(
    val original: String?,
    val translated: String?,
    val version: String?
)
