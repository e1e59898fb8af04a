/*
 * Converts jam session and room data between org.json objects and the jam data classes in both
 * directions. toJamSession reads the session fields and passes the nested "room" object to
 * toJamRoom, which builds the participants, queue, permissions and playback. toJsonString goes
 * back through toJsonObject using the same keys, so its output can be read again by toJamSession.
 * Required keys throw JSONException when absent, while the others fall back to defaults.
 */
package com.cydario.music.data.jam

import org.json.JSONArray
import org.json.JSONObject

/**
 * Throws JSONException if "token", "participantId" or the "room" object is missing.
 */
internal fun JSONObject.toJamSession(): JamSession {
    return JamSession(
        token = getString("token"),
        participantId = getString("participantId"),
        room = getJSONObject("room").toJamRoom()
    )
}

internal fun JSONObject.toJamRoom(): JamRoom {
    // Both arrays are required, so a missing "participants" or "queue" key throws before the room
    // is built; an empty array gives an empty list.
    val participants = getJSONArray("participants")
    val queue = getJSONArray("queue")
    // Missing numbers and booleans become 0 and false. When the "permissions" or "playback" object
    // is absent, the JamPermissions defaults (every flag true) and the JamPlaybackState defaults
    // are used instead. updatedAtMs is read from the "updatedAt" key.
    return JamRoom(
        roomId = getString("roomId"),
        code = getString("code"),
        name = optString("name", "Cydario Jam"),
        revision = optLong("revision"),
        hostParticipantId = getString("hostParticipantId"),
        hostOnline = optBoolean("hostOnline"),
        participants = List(participants.length()) { index ->
            val item = participants.getJSONObject(index)
            // Only participantId is required. An avatarUrl that is blank, or the text "null" that
            // optString returns for a JSON null, becomes Kotlin null.
            JamParticipant(
                participantId = item.getString("participantId"),
                displayName = item.optString("displayName", "听众"),
                role = item.optString("role", "GUEST"),
                online = item.optBoolean("online"),
                avatarUrl = item.optString("avatarUrl").takeIf { it.isNotBlank() && it != "null" }
            )
        },
        queue = List(queue.length()) { index ->
            val item = queue.getJSONObject(index)
            // Entries keep their array order and need both entryId and sourceId. A negative
            // durationMs is clamped, so -500 becomes 0, and a missing source defaults to
            // "NETEASE".
            JamQueueEntry(
                entryId = item.getString("entryId"),
                source = item.optString("source", "NETEASE"),
                sourceId = item.getString("sourceId"),
                title = item.optString("title", "未知曲目"),
                artist = item.optString("artist"),
                album = item.optString("album"),
                artworkUrl = item.optString("artworkUrl").takeIf { it.isNotBlank() && it != "null" },
                durationMs = item.optLong("durationMs").coerceAtLeast(0L),
                requestedBy = item.optString("requestedBy"),
                score = item.optInt("score"),
                clientAddId = item.optString("clientAddId").takeIf { it.isNotBlank() && it != "null" }
            )
        },
        permissions = optJSONObject("permissions")?.let { permissions ->
            JamPermissions(
                guestsCanAdd = permissions.optBoolean("guestsCanAdd", true),
                guestsCanRemove = permissions.optBoolean("guestsCanRemove", true),
                guestsCanReorder = permissions.optBoolean("guestsCanReorder", true),
                guestsCanControlPlayback = permissions.optBoolean("guestsCanControlPlayback", true),
                votingEnabled = permissions.optBoolean("votingEnabled", true)
            )
        } ?: JamPermissions(),
        playback = optJSONObject("playback")?.let { playback ->
            JamPlaybackState(
                entryId = playback.optString("entryId").takeIf { it.isNotBlank() && it != "null" },
                playing = playback.optBoolean("playing"),
                positionMs = playback.optLong("positionMs"),
                updatedAtMs = playback.optLong("updatedAt"),
                sequence = playback.optLong("sequence"),
                controllerParticipantId = playback.optString("controllerParticipantId")
                    .takeIf { it.isNotBlank() && it != "null" }
            )
        } ?: JamPlaybackState(),
        serverTimeMs = optLong("serverTimeMs")
    )
}

/**
 * roomOverride writes this session's token and participantId with another room; by default the
 * session's own room is written.
 */
internal fun JamSession.toJsonString(roomOverride: JamRoom = room): String {
    return JSONObject()
        .put("token", token)
        .put("participantId", participantId)
        .put("room", roomOverride.toJsonObject())
        .toString()
}

/**
 * Null strings are written as JSONObject.NULL so that their keys stay present. toJamRoom reads
 * them back as "null" through optString and turns them into null again. Permissions and playback
 * are always written as full objects.
 */
private fun JamRoom.toJsonObject(): JSONObject =
    JSONObject()
        .put("roomId", roomId)
        .put("code", code)
        .put("name", name)
        .put("revision", revision)
        .put("hostParticipantId", hostParticipantId)
        .put("hostOnline", hostOnline)
        .put(
            "participants",
            JSONArray().also { array ->
                participants.forEach { participant ->
                    array.put(
                        JSONObject()
                            .put("participantId", participant.participantId)
                            .put("displayName", participant.displayName)
                            .put("role", participant.role)
                            .put("online", participant.online)
                            .put("avatarUrl", participant.avatarUrl ?: JSONObject.NULL)
                    )
                }
            }
        )
        .put(
            "queue",
            JSONArray().also { array ->
                queue.forEach { entry ->
                    array.put(
                        JSONObject()
                            .put("entryId", entry.entryId)
                            .put("source", entry.source)
                            .put("sourceId", entry.sourceId)
                            .put("title", entry.title)
                            .put("artist", entry.artist)
                            .put("album", entry.album)
                            .put("artworkUrl", entry.artworkUrl ?: JSONObject.NULL)
                            .put("durationMs", entry.durationMs)
                            .put("requestedBy", entry.requestedBy)
                            .put("score", entry.score)
                            .put("clientAddId", entry.clientAddId ?: JSONObject.NULL)
                    )
                }
            }
        )
        .put(
            "permissions",
            JSONObject()
                .put("guestsCanAdd", permissions.guestsCanAdd)
                .put("guestsCanRemove", permissions.guestsCanRemove)
                .put("guestsCanReorder", permissions.guestsCanReorder)
                .put("guestsCanControlPlayback", permissions.guestsCanControlPlayback)
                .put("votingEnabled", permissions.votingEnabled)
        )
        .put(
            "playback",
            JSONObject()
                .put("entryId", playback.entryId ?: JSONObject.NULL)
                .put("playing", playback.playing)
                .put("positionMs", playback.positionMs)
                .put("updatedAt", playback.updatedAtMs)
                .put("sequence", playback.sequence)
                .put("controllerParticipantId", playback.controllerParticipantId ?: JSONObject.NULL)
        )
        .put("serverTimeMs", serverTimeMs)
