/*
 * Accepts a listen-together invitation once both IDs are non-blank. If parseListenTogetherRoom
 * yields null, it returns a room holding only the given roomId and inviterId instead of failing.
 */
package com.cydario.music.data.online

suspend fun EnhancedNeteaseApi.listenTogetherAccept(roomId: String, inviterId: String): NeteaseListenTogetherRoom {
    if (roomId.isBlank() || inviterId.isBlank()) throw EnhancedNeteaseApi.ApiException(400, "房间号和邀请人 ID 不能为空")
    val result = get(
        "/listentogether/accept",
        mapOf("roomId" to roomId, "inviterId" to inviterId, "timestamp" to System.currentTimeMillis().toString())
    )
    return parseListenTogetherRoom(result, inviterId) ?: NeteaseListenTogetherRoom(roomId, inviterId)
}
