/*
 * Immutable snapshot of a jam room: its identity, revision, host status, participants and queued
 * entries.
 */
package com.cydario.music.data.jam

/**
 * When not passed, permissions and playback get default-built instances and serverTimeMs is 0L.
 */
data class JamRoom(
    val roomId: String,
    val code: String,
    val name: String,
    val revision: Long,
    val hostParticipantId: String,
    val hostOnline: Boolean,
    val participants: List<JamParticipant>,
    val queue: List<JamQueueEntry>,
    val permissions: JamPermissions = JamPermissions(),
    val playback: JamPlaybackState = JamPlaybackState(),
    val serverTimeMs: Long = 0L,
)
