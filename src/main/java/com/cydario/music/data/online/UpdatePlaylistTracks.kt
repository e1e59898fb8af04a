/*
 * Adds or removes songs in a playlist with one POST carrying the comma-joined IDs. It throws on a
 * non-2xx code unless an add reports the songs as already present.
 */
package com.cydario.music.data.online

import com.cydario.music.data.online.EnhancedNeteaseApi.ApiException

suspend fun EnhancedNeteaseApi.updatePlaylistTracks(songIds: List<String>, playlistId: String, add: Boolean) {
    // An empty list sends no request.
    if (songIds.isEmpty()) return
    val parameters = mapOf(
        "op" to if (add) "add" else "del",
        "pid" to playlistId,
        "tracks" to songIds.joinToString(","),
        "randomCNIP" to "false",
        "crypto" to "weapi",
        "timestamp" to System.currentTimeMillis().toString(),
    )
    val response = get("/playlist/tracks", parameters, usePost = true)
    // A missing code counts as 500, so a bare response fails unless its message marks duplicates.
    val code = response.optInt("code", 500)
    // Falls back to msg when message is blank.
    val message = response.optString("message").ifBlank { response.optString("msg") }
    // 添加时，歌曲已在歌单中的提示视为成功
    val duplicateOrExisting = add && listOf("已存在", "重复", "歌单内", "already", "duplicate").any { message.contains(it, ignoreCase = true) }
    if (code !in 200..299 && !duplicateOrExisting) throw ApiException(code, message)
}
