/*
 * Describes one track in a form that does not depend on its source, and turns a local Track into
 * that form by copying its fields.
 */
package com.cydario.music.data.model

data class PlayableItem(
    val mediaKey: String,
    val source: MediaSource,
    val sourceId: String,
    val uri: String,
    val title: String,
    val artist: String,
    val album: String,
    val albumArtist: String,
    val genre: String,
    val durationMs: Long,
    val artworkUri: String?,
    val lyrics: String?,
    val format: String,
    val trackNumber: Int = 0,
    val discNumber: Int = 0,
    val sourceArtistId: String? = null,
    val sourceAlbumId: String? = null,
    val sourceArtists: List<SourceArtist> = emptyList(),
    val localTrack: Track? = null
)

/**
 * The media key is "local:" plus the Track id, so id 42 gives "local:42"; sourceId holds the same
 * id as text, the source artist and album fields keep their defaults, and localTrack keeps the
 * Track.
 */
fun Track.toPlayableItem(): PlayableItem = PlayableItem(
    mediaKey = "local:$id",
    source = MediaSource.Local,
    sourceId = id.toString(),
    uri = uri,
    title = title,
    artist = artist,
    album = album,
    albumArtist = albumArtist,
    genre = genre,
    durationMs = durationMs,
    artworkUri = artworkUri,
    lyrics = lyrics,
    format = format,
    trackNumber = trackNo,
    discNumber = discNo,
    localTrack = this
)
