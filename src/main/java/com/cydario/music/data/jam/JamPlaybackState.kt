/*
 * Playback state of a room; the defaults (no entry, not playing, all zeros) stand in when the JSON
 * has no playback object.
 */
package com.cydario.music.data.jam

data class JamPlaybackState(
    val entryId: String? = null,
    val playing: Boolean = false,
    val positionMs: Long = 0L,
    val updatedAtMs: Long = 0L,
    val sequence: Long = 0L,
    val controllerParticipantId: String? = null
)
