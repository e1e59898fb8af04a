/*
 * A listen-together room: its id, the inviter's id and the participant list.
 */
package com.cydario.music.data.online

data class NeteaseListenTogetherRoom(
    val roomId: String,
    val inviterId: String,
    val participants: List<NeteaseListenTogetherParticipant> = emptyList(),
)
