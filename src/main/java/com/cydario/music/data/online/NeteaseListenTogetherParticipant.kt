/*
 * One listen-together member; avatarUrl defaults to null when omitted.
 */
package com.cydario.music.data.online

data class NeteaseListenTogetherParticipant(
    val userId: String,
    val nickname: String,
    val avatarUrl: String? = null,
)
