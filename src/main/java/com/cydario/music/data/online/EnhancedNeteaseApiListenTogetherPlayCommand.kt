/*
 * Sends one listen-together playback command, with its details packed into a JSON commandInfo
 * string parameter.
 */
package com.cydario.music.data.online

import org.json.JSONObject

suspend fun EnhancedNeteaseApi.listenTogetherPlayCommand(
    formerSongId: String?, songId: String, playing: Boolean, progressMs: Long, clientSeq: Long, roomId: String
) {
    // GOTO wins whenever a non-blank previous song differs from songId, even while paused;
    // otherwise playing picks PLAY or PAUSE. For example, formerSongId "5" with songId "7" gives
    // GOTO.
    val commandType = when {
        !formerSongId.isNullOrBlank() && formerSongId != songId -> "GOTO"
        playing -> "PLAY"
        else -> "PAUSE"
    }
    val commandInfo = JSONObject()
        .put("commandType", commandType)
        .put("progress", progressMs.coerceAtLeast(0L))
        .put("playStatus", if (playing) "PLAY" else "PAUSE")
        .put("formerSongId", formerSongId.orEmpty())
        .put("targetSongId", songId)
        .put("clientSeq", clientSeq)
    get(
        "/listentogether/play/command",
        mapOf("roomId" to roomId, "commandInfo" to commandInfo.toString(), "timestamp" to System.currentTimeMillis().toString())
    )
}
