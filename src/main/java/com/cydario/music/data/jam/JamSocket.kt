/*
 * Wraps one OkHttp WebSocket to a jam server, turning its JSON events into callbacks and sending
 * commands. connect must run first; send returns false while no socket is held, and close or abort
 * clear it.
 */
package com.cydario.music.data.jam

import java.net.URLEncoder
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class JamSocket(
    private val client: OkHttpClient,
    private val onOpen: () -> Unit,
    private val onRoom: (JamRoom) -> Unit,
    private val onAccepted: (String) -> Unit,
    private val onRejected: (String, String) -> Unit,
    private val onError: (String) -> Unit,
    private val onTimeSample: (Long, Long, Long) -> Unit,
    private val onInbound: () -> Unit,
    private val onClosed: () -> Unit
) {
    private var socket: WebSocket? = null

    fun connect(baseUrl: String, token: String) {
        val wsBase = when {
            baseUrl.startsWith("https://") -> "wss://" + baseUrl.removePrefix("https://")
            baseUrl.startsWith("http://") -> "ws://" + baseUrl.removePrefix("http://")
            else -> baseUrl
        }.trimEnd('/')
        val request = Request.Builder()
            .url(wsBase + "/v1/jam/ws?token=" + URLEncoder.encode(token, "UTF-8"))
            .build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // onInbound fires for the open event and every message, before the specific
                // callback.
                onInbound()
                onOpen()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                onInbound()
                try {
                    val event = JSONObject(text)
                    val payload = event.optJSONObject("payload")
                    // Unknown types are ignored; a snapshot without payload throws, a blank
                    // accepted id is dropped, and missing pong fields become 0.
                    when (event.optString("type")) {
                        "room.snapshot" -> onRoom(event.getJSONObject("payload").toJamRoom())
                        "command.accepted" -> payload?.optString("commandId").orEmpty().takeIf(String::isNotBlank)?.let(onAccepted)
                        "command.rejected" -> onRejected(payload?.optString("commandId").orEmpty(), payload?.optString("error").orEmpty())
                        "time.pong" -> onTimeSample(
                            payload?.optLong("clientSentAtMs") ?: 0L,
                            payload?.optLong("serverTimeMs") ?: 0L,
                            System.currentTimeMillis()
                        )
                    }
                } catch (error: Throwable) {
                    // Parse and callback exceptions go to onError, with fixed text when no message
                    // exists.
                    onError(error.message ?: "Jam 消息解析失败")
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                onError(t.message ?: "Jam 连接失败")
                // Failures report both an error and a close.
                onClosed()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onClosed()
        })
    }

    /**
     * Each command carries the expected room revision and a nanoTime sequence; false means no
     * socket or OkHttp refused to queue it.
     */
    fun send(type: String, revision: Long, payload: JSONObject = JSONObject(), commandId: String = UUID.randomUUID().toString()): Boolean {
        val command = JSONObject()
            .put("commandId", commandId)
            .put("expectedRevision", revision)
            .put("clientSequence", System.nanoTime())
            .put("type", type)
            .put("payload", payload)
        return socket?.send(command.toString()) == true
    }

    fun close() {
        // Sends normal closure code 1000; clearing the field makes later sends return false.
        socket?.close(1000, "CLIENT_CLOSED")
        socket = null
    }

    fun abort() {
        // Cancels without a closing handshake.
        socket?.cancel()
        socket = null
    }
}
