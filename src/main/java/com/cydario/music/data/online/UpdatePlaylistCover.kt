/*
 * Uploads a new playlist cover image as multipart data and returns the image URL the server
 * reports.
 */
package com.cydario.music.data.online

import com.cydario.music.data.online.EnhancedNeteaseApi.ApiException

suspend fun EnhancedNeteaseApi.updatePlaylistCover(imageBytes: ByteArray, playlistId: String, mimeType: String): String {
    if (imageBytes.isEmpty()) throw ApiException(400, "封面图片为空")
    val parameters = mapOf(
        "id" to playlistId,
        "imgSize" to "300",
        "imgX" to "0",
        "imgY" to "0",
        "timestamp" to System.currentTimeMillis().toString(),
    )
    // Any type not starting with image/ is sent as image/jpeg, so application/octet-stream becomes
    // image/jpeg.
    val safeMime = if (mimeType.startsWith("image/")) mimeType else "image/jpeg"
    val response = postMultipartImage(
        path = "/playlist/cover/update",
        parameters = parameters,
        imageBytes = imageBytes,
        mimeType = safeMime,
    )
    // Only a URL starting with http counts as success, and a missing or other value falls through
    // to the exception.
    response.optJSONObject("data")?.optString("url")?.takeIf { it.startsWith("http") }?.let { return it }
    throw ApiException(response.optInt("code"), "封面已提交，但接口没有返回图片地址")
}
