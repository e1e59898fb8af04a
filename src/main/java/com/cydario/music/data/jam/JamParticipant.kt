/*
 * One room member as built by toJamRoom; only avatarUrl may be null.
 */
package com.cydario.music.data.jam

data class JamParticipant(
    val participantId: String,
    val displayName: String,
    val role: String,
    val online: Boolean,
    val avatarUrl: String? = null
)
