package com.cydario.music.data.db

/** 歌单曲目数聚合结果。 */
data class PlaylistTrackCount(
    val playlistId: Long,
    val trackCount: Int,
)
