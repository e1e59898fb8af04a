/*
 * Holds tags read in a deep scan and merges them onto a Track by copying it. A found artwork URI
 * also sets hasEmbeddedArt, and a flag that is already true stays true. Merging can therefore add
 * artwork but never clears it, and a DeepTags with every field null returns an equal copy.
 */
package com.cydario.music.data.scanner

import com.cydario.music.data.model.Track

/** 深扫描读出的标签——字段为 null 表示"没读到", applyTo 时只覆盖有值的字段。 */
data class DeepTags(
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val albumArtist: String? = null,
    val genre: String? = null,
    val year: Int? = null,
    val trackNo: Int? = null,
    val replayGainTrack: Double? = null,
    val replayGainAlbum: Double? = null,
    val lyrics: String? = null,
    val artworkUri: String? = null,
) {
    fun applyTo(track: Track): Track = track.copy(
        title = title ?: track.title,
        artist = artist ?: track.artist,
        album = album ?: track.album,
        albumArtist = albumArtist ?: track.albumArtist,
        genre = genre ?: track.genre,
        year = year ?: track.year,
        trackNo = trackNo ?: track.trackNo,
        replayGainTrack = replayGainTrack ?: track.replayGainTrack,
        replayGainAlbum = replayGainAlbum ?: track.replayGainAlbum,
        lyrics = lyrics ?: track.lyrics,
        hasEmbeddedArt = artworkUri != null || track.hasEmbeddedArt,
        artworkUri = artworkUri ?: track.artworkUri,
    )
}
