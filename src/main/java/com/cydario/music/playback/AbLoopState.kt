/*
 * Holds whether an A-B loop is on and its two points, which default to -1.
 */
package com.cydario.music.playback

data class AbLoopState(
    val enabled: Boolean = false,
    val aMs: Long = -1L,
    val bMs: Long = -1L
)
