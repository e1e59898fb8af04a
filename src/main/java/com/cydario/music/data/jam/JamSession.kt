/*
 * Pairs a token and participant id with a JamRoom snapshot.
 */
package com.cydario.music.data.jam

data class JamSession(
    val token: String,
    val participantId: String,
    val room: JamRoom,
)
