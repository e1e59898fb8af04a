/*
 * Stand-in for the Cydario Jam room server, which can't be had here. An in-memory room server on
 * okhttp's MockWebServer (loopback only) that speaks what data/jam/JamApi.kt and JamSocket.kt
 * speak: POST /v1/jam/rooms, POST /v1/jam/rooms/{CODE}/join and the WebSocket
 * /v1/jam/ws?token=, whose command frames are answered by room.snapshot, command.accepted,
 * command.rejected and time.pong. Guests are held to the room's permissions.
 * Start alone: see README ("Stand-ins"); point the app at it through prefs cydario_jam/base_url.
 */
package com.cydario.music.stubs

import java.io.IOException
import java.net.InetAddress
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class JamServer : Dispatcher() {
    private class Participant(val id: String, var name: String, val role: String, var avatarUrl: Any?) {
        var sockets = 0
    }

    private class Room(val id: String, val code: String, val name: String, val hostId: String) {
        var revision = 1L
        val participants = LinkedHashMap<String, Participant>()
        val queue = mutableListOf<JSONObject>()
        val voters = HashMap<String, MutableSet<String>>()
        val permissions = JSONObject().put("guestsCanAdd", true).put("guestsCanRemove", true)
            .put("guestsCanReorder", true).put("guestsCanControlPlayback", true).put("votingEnabled", true)
        val playback = JSONObject().put("entryId", JSONObject.NULL).put("playing", false).put("positionMs", 0L)
            .put("updatedAt", 0L).put("sequence", 0L).put("controllerParticipantId", JSONObject.NULL)
        val sockets = LinkedHashMap<WebSocket, String>()
        val appliedCommands = HashSet<String>()
    }

    private val lock = Any()
    private val rooms = HashMap<String, Room>()
    private val tokens = HashMap<String, Pair<Room, String>>()
    private val server = MockWebServer().also { it.dispatcher = this }

    /** Base URL to store in prefs cydario_jam/base_url. */
    val baseUrl: String get() = server.url("/").toString().trimEnd('/')

    fun start(port: Int = 0): JamServer = apply { server.start(InetAddress.getByName("127.0.0.1"), port) }

    fun stop() = server.shutdown()

    /** Cuts every open room socket, as a dropped network would; rooms and tokens stay. */
    fun dropConnections() = synchronized(lock) { rooms.values.flatMap { it.sockets.keys } }
        // A server-side socket has no call to cancel; failing it closes its TCP stream.
        .forEach { (it as RealWebSocket).failWebSocket(IOException("connection dropped"), null) }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        return runCatching {
            when {
                request.method == "POST" && path == "/v1/jam/rooms" -> createRoom(JSONObject(request.body.readUtf8()))
                request.method == "POST" && path.matches(Regex("/v1/jam/rooms/[^/]+/join")) ->
                    joinRoom(path.split('/')[4], JSONObject(request.body.readUtf8()))
                path == "/v1/jam/ws" -> openSocket(request.requestUrl?.queryParameter("token").orEmpty())
                else -> error(404, "NOT_FOUND")
            }
        }.getOrElse { error(400, "BAD_REQUEST") }
    }

    private fun createRoom(body: JSONObject): MockResponse = synchronized(lock) {
        val code = generateSequence { (1..6).map { CODE_CHARS.random() }.joinToString("") }.first { it !in rooms }
        val hostId = UUID.randomUUID().toString()
        val room = Room(UUID.randomUUID().toString(), code, body.optString("roomName").ifBlank { "Cydario Jam" }, hostId)
        room.participants[hostId] = Participant(hostId, body.optString("hostName"), "HOST", body.opt("hostAvatarUrl"))
        rooms[code] = room
        session(room, hostId)
    }

    private fun joinRoom(code: String, body: JSONObject): MockResponse = synchronized(lock) {
        val room = rooms[code.uppercase()] ?: return error(404, "ROOM_NOT_FOUND")
        val id = UUID.randomUUID().toString()
        room.participants[id] = Participant(id, body.optString("displayName"), "GUEST", body.opt("avatarUrl"))
        room.revision++
        broadcast(room)
        session(room, id)
    }

    private fun session(room: Room, participantId: String): MockResponse {
        val token = UUID.randomUUID().toString()
        tokens[token] = room to participantId
        val body = JSONObject().put("token", token).put("participantId", participantId).put("room", roomJson(room))
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    private fun openSocket(token: String): MockResponse {
        val (room, participantId) = synchronized(lock) { tokens[token] } ?: return error(401, "INVALID_TOKEN")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
                room.sockets[webSocket] = participantId
                room.participants.getValue(participantId).sockets++
                room.revision++
                broadcast(room)
            }

            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
                handleFrame(room, participantId, webSocket, text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                gone(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

            private fun gone(webSocket: WebSocket) = synchronized(lock) {
                if (room.sockets.remove(webSocket) == null) return@synchronized
                room.participants.getValue(participantId).sockets--
                room.revision++
                broadcast(room)
            }
        })
    }

    private fun handleFrame(room: Room, participantId: String, socket: WebSocket, text: String) {
        val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
        val commandId = frame.optString("commandId")
        val type = frame.optString("type")
        val payload = frame.optJSONObject("payload") ?: JSONObject()
        when (type) {
            "heartbeat" -> return
            "time.ping" -> return socket.sendEvent(
                "time.pong",
                JSONObject().put("clientSentAtMs", payload.optLong("clientSentAtMs"))
                    .put("serverTimeMs", System.currentTimeMillis())
            )
        }
        // A resent command that was already applied is acknowledged again without a second effect.
        val before = room.revision to room.playback.optLong("sequence")
        val failure = if (commandId in room.appliedCommands) null else applyCommand(room, participantId, type, payload)
        if (failure != null) {
            socket.sendEvent("command.rejected", JSONObject().put("commandId", commandId).put("error", failure))
            return
        }
        room.appliedCommands += commandId
        socket.sendEvent("command.accepted", JSONObject().put("commandId", commandId))
        // Only a change is broadcast.
        if (before != room.revision to room.playback.optLong("sequence")) broadcast(room)
    }

    /** Applies one command; returns the rejection reason, or null once applied. */
    private fun applyCommand(room: Room, participantId: String, type: String, payload: JSONObject): String? {
        val guest = participantId != room.hostId
        fun denied(flag: String) = guest && !room.permissions.optBoolean(flag)
        fun indexOf(entryId: String) = room.queue.indexOfFirst { it.getString("entryId") == entryId }
        when (type) {
            "queue.add" -> {
                if (denied("guestsCanAdd")) return "FORBIDDEN"
                val clientAddId = payload.optString("clientAddId")
                if (clientAddId.isNotBlank() && room.queue.any { it.optString("clientAddId") == clientAddId }) return null
                val entry = JSONObject().put("entryId", UUID.randomUUID().toString())
                    .put("source", payload.optString("source", "NETEASE"))
                    .put("sourceId", payload.optString("sourceId").ifBlank { return "BAD_REQUEST" })
                    .put("title", payload.optString("title")).put("artist", payload.optString("artist"))
                    .put("album", payload.optString("album")).put("artworkUrl", payload.opt("artworkUrl") ?: JSONObject.NULL)
                    .put("durationMs", payload.optLong("durationMs")).put("requestedBy", participantId)
                    .put("score", 0).put("clientAddId", clientAddId.ifBlank { null } ?: JSONObject.NULL)
                val toIndex = if (payload.has("toIndex")) payload.optInt("toIndex") else room.queue.size
                room.queue.add(toIndex.coerceIn(0, room.queue.size), entry)
                room.revision++
            }
            "queue.remove" -> {
                if (denied("guestsCanRemove")) return "FORBIDDEN"
                val index = indexOf(payload.optString("entryId")).takeIf { it >= 0 } ?: return "ENTRY_NOT_FOUND"
                room.voters.remove(room.queue.removeAt(index).getString("entryId"))
                room.revision++
            }
            "queue.move" -> {
                if (denied("guestsCanReorder")) return "FORBIDDEN"
                val index = indexOf(payload.optString("entryId")).takeIf { it >= 0 } ?: return "ENTRY_NOT_FOUND"
                room.queue.add(payload.optInt("toIndex").coerceIn(room.queue.indices), room.queue.removeAt(index))
                room.revision++
            }
            "queue.vote" -> {
                if (!room.permissions.optBoolean("votingEnabled")) return "FORBIDDEN"
                val entryId = payload.optString("entryId")
                val entry = room.queue.getOrNull(indexOf(entryId)) ?: return "ENTRY_NOT_FOUND"
                // One vote per participant and entry.
                val voters = room.voters.getOrPut(entryId) { HashSet() }
                if (!voters.add(participantId)) return null
                entry.put("score", voters.size)
                room.revision++
            }
            "playback.update" -> {
                if (denied("guestsCanControlPlayback")) return "FORBIDDEN"
                val now = System.currentTimeMillis()
                val sampledAt = payload.optLong("sampledAtServerMs").takeIf { it in 1..now } ?: now
                setPlayback(room, participantId, payload.opt("entryId"), payload.optBoolean("playing"), payload.optLong("positionMs"), sampledAt)
            }
            "playback.skip" -> {
                if (denied("guestsCanControlPlayback")) return "FORBIDDEN"
                val current = room.playback.optString("entryId")
                // A skip for an entry that is no longer current was already done by someone else.
                if (payload.optString("expectedEntryId") != current) return null
                val next = room.queue.getOrNull(indexOf(current) + 1) ?: return null
                setPlayback(room, participantId, next.getString("entryId"), true, 0L, System.currentTimeMillis())
            }
            "permissions.update" -> {
                if (guest) return "FORBIDDEN"
                PERMISSION_KEYS.filter(payload::has).forEach { room.permissions.put(it, payload.getBoolean(it)) }
                room.revision++
            }
            "participant.update" -> {
                val participant = room.participants.getValue(participantId)
                payload.optString("displayName").takeIf(String::isNotBlank)?.let { participant.name = it }
                participant.avatarUrl = payload.opt("avatarUrl")
                room.revision++
            }
            else -> return "UNKNOWN_COMMAND"
        }
        return null
    }

    private fun setPlayback(room: Room, participantId: String, entryId: Any?, playing: Boolean, positionMs: Long, at: Long) {
        room.playback.put("entryId", entryId ?: JSONObject.NULL).put("playing", playing)
            .put("positionMs", positionMs.coerceAtLeast(0L)).put("updatedAt", at)
            .put("sequence", room.playback.optLong("sequence") + 1).put("controllerParticipantId", participantId)
    }

    private fun broadcast(room: Room) {
        val snapshot = roomJson(room)
        room.sockets.keys.forEach { it.sendEvent("room.snapshot", snapshot) }
    }

    private fun roomJson(room: Room): JSONObject = JSONObject()
        .put("roomId", room.id).put("code", room.code).put("name", room.name).put("revision", room.revision)
        .put("hostParticipantId", room.hostId)
        .put("hostOnline", room.participants.getValue(room.hostId).sockets > 0)
        .put("participants", JSONArray(room.participants.values.map {
            JSONObject().put("participantId", it.id).put("displayName", it.name).put("role", it.role)
                .put("online", it.sockets > 0).put("avatarUrl", it.avatarUrl ?: JSONObject.NULL)
        }))
        .put("queue", JSONArray(room.queue.map { JSONObject(it.toString()) }))
        .put("permissions", JSONObject(room.permissions.toString()))
        .put("playback", JSONObject(room.playback.toString()))
        .put("serverTimeMs", System.currentTimeMillis())

    private fun WebSocket.sendEvent(type: String, payload: JSONObject) {
        send(JSONObject().put("type", type).put("payload", payload).toString())
    }

    private fun error(status: Int, message: String) =
        MockResponse().setResponseCode(status).setBody(JSONObject().put("error", message).toString())

    private companion object {
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val PERMISSION_KEYS = listOf("guestsCanAdd", "guestsCanRemove", "guestsCanReorder", "guestsCanControlPlayback", "votingEnabled")
    }
}

/** Runs the stand-in alone on 127.0.0.1 (port from the first argument, default 8787) until killed. */
fun main(args: Array<String>) {
    val server = JamServer().start(args.firstOrNull()?.toIntOrNull() ?: 8787)
    println("Jam stand-in server at ${server.baseUrl}")
    Thread.currentThread().join()
}
