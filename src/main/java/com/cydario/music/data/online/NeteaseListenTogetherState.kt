/*
 * An immutable snapshot of listen-together state in which every field has a default, so an empty
 * constructor means no room and nothing busy.
 */
package com.cydario.music.data.online

data class NeteaseListenTogetherState(
    val room: NeteaseListenTogetherRoom? = null,
    val isHost: Boolean = false,
    val busy: Boolean = false,
    val playlistBusy: Boolean = false,
    val playlist: List<NeteaseSong> = emptyList(),
    val message: String? = null,
)
