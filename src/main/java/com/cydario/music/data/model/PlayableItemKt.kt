@file:JvmName("PlayableItemKt")

package com.cydario.music.data.model

/**
 * The mediaKey prefixes the id with "local:", so track 42 gives "local:42", while sourceId keeps
 * "42".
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
