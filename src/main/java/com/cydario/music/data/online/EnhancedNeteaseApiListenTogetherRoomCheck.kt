/*
 * Looks up a listen-together room by ID. Unlike accept, an unparsable response throws an
 * ApiException with the response code instead of returning a bare room.
 */
package com.cydario.music.data.online

suspend fun EnhancedNeteaseApi.listenTogetherRoomCheck(roomId: String): NeteaseListenTogetherRoom {
    if (roomId.isBlank()) throw EnhancedNeteaseApi.ApiException(400, "房间 ID 不能为空")
    val result = get(
        "/listentogether/room/check",
        mapOf("roomId" to roomId, "timestamp" to System.currentTimeMillis().toString())
    )
    return parseListenTogetherRoom(result, "") ?: throw EnhancedNeteaseApi.ApiException(result.optInt("code"), "无法读取房间邀请信息，请粘贴完整邀请链接")
}
