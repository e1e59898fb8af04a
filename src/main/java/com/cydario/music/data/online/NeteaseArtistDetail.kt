/*
 * Groups an artist with their hot songs and albums.
 */
package com.cydario.music.data.online

data class NeteaseArtistDetail(
    val artist: NeteaseArtist,
    val hotSongs: List<NeteaseSong>,
    val albums: List<NeteaseAlbum>,
)
