/*
 * Converts a NetEase song into the player's shared playable-item model.
 */
package com.cydario.music.data.online

import com.cydario.music.data.model.MediaSource
import com.cydario.music.data.model.PlayableItem

/**
 * The media key and the URI both embed the song id, and fields the song does not carry become
 * empty strings or null.
 */
fun NeteaseSong.toPlayableItem(): PlayableItem = PlayableItem(
    mediaKey = "netease:$id",
    source = MediaSource.Netease,
    sourceId = id,
    uri = "cydario://netease/song/$id",
    title = title,
    artist = artist,
    album = album,
    albumArtist = "",
    genre = "",
    durationMs = durationMs,
    artworkUri = artworkUrl,
    lyrics = null,
    format = "ONLINE",
    sourceArtistId = artistId,
    sourceAlbumId = albumId,
    sourceArtists = artists,
)
