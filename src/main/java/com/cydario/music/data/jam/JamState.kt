/*
 * Immutable jam status: connection, session, room, message and clock sync values.
 */
package com.cydario.music.data.jam

data class JamState(
    val connection: JamConnectionState = JamConnectionState.Disconnected,
    val session: JamSession? = null,
    val room: JamRoom? = null,
    val message: String? = null,
    val clockOffsetMs: Long = 0L,
    val roundTripMs: Long = 0L
) {
    /**
     * False when no room is loaded.
     */
    val isHost: Boolean get() = room != null && room.hostParticipantId == session?.participantId
}
