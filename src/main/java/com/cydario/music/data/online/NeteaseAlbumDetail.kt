/*
 * Pairs an album summary with its song list in one value.
 */
package com.cydario.music.data.online

data class NeteaseAlbumDetail(val album: NeteaseAlbum, val songs: List<NeteaseSong>)
