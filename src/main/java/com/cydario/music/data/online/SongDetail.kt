/*
 * Loads one song's details by ID, throwing UnavailableException when the ID is not a number or no
 * song comes back.
 */
package com.cydario.music.data.online

import com.cydario.music.data.online.EnhancedNeteaseApi.UnavailableException

suspend fun EnhancedNeteaseApi.songDetail(songId: String): NeteaseSong {
    val id = songId.toLongOrNull() ?: throw UnavailableException("歌曲 ID 无效")
    return detailedSongs(listOf(id)).firstOrNull() ?: throw UnavailableException("歌曲信息为空")
}
