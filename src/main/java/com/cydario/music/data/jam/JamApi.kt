/*
 * Creates or joins a jam room by POSTing JSON to a server and parsing the reply into a JamSession.
 * Both public calls build a body and pass it to post. That method runs the blocking OkHttp call on
 * the IO dispatcher and turns any thrown error into a failed Result.
 */
package com.cydario.music.data.jam

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class JamApi(private val client: OkHttpClient) {
    suspend fun createRoom(
        baseUrl: String,
        hostName: String,
        avatarUrl: String?,
        roomName: String?
    ): Result<JamSession> {
        // org.json drops a key whose value is null, so a missing avatar or room name is left out
        // of the body entirely.
        val body = JSONObject()
            .put("hostName", hostName)
            .put("hostAvatarUrl", avatarUrl)
            .put("roomName", roomName)
        return post(baseUrl, "/v1/jam/rooms", body)
    }

    suspend fun joinRoom(
        baseUrl: String,
        code: String,
        displayName: String,
        avatarUrl: String?
    ): Result<JamSession> {
        // " ab12 " and "AB12" both become the path segment AB12.
        val normalizedCode = code.trim().uppercase()
        val body = JSONObject()
            .put("displayName", displayName)
            .put("avatarUrl", avatarUrl)
        return post(baseUrl, "/v1/jam/rooms/$normalizedCode/join", body)
    }

    private suspend fun post(
        baseUrl: String,
        path: String,
        body: JSONObject
    ): Result<JamSession> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url(baseUrl.trimEnd('/') + path)
                .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()
            // use closes the response on every path, including the error thrown below.
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // Prefer the server's "error" field; fall back to the status code
                    val message = runCatching { JSONObject(responseBody).optString("error") }
                        .getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?: "Jam 服务返回 ${response.code}"
                    error(message)
                }
                // A success body that is not a JSON object throws here, which runCatching turns
                // into a failure.
                JSONObject(responseBody).toJamSession()
            }
        }
    }

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
