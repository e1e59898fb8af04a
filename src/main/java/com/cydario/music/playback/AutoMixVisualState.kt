/*
 * Immutable snapshot for showing an active auto mix and its incoming track.
 */
package com.cydario.music.playback

data class AutoMixVisualState(
    val active: Boolean = false,
    val progress: Float = 0f,
    val incomingArtworkUri: String? = null,
    val incomingTitle: String? = null,
    val incomingArtist: String? = null
)
