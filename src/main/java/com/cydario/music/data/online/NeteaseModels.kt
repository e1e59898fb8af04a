package com.cydario.music.data.online

import com.cydario.music.data.model.MediaSource
import com.cydario.music.data.model.PlayableItem

fun NeteaseSong.toPlayableItem(): PlayableItem = PlayableItem(
    id = "netease:$id",
    source = MediaSource.Netease,
    sourceId = id,
    uri = "cydario://netease/song/$id",
    title = title,
    artist = artist,
    album = album,
    albumArtist = "",
    mimeType = "",
    durationMs = durationMs,
    artworkUrl = artworkUrl,
    null,
    delivery = "STREAM",
    artistId = artistId,
    albumId = albumId,
    artists = artists,
)
