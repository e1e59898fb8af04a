/*
 * Carries a set of tag values, one per field, each defaulting to null when not given.
 */
package com.cydario.music.data.scanner

data class TagEdits(
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val albumArtist: String? = null,
    val genre: String? = null,
    val year: Int? = null,
    val trackNo: Int? = null
)
