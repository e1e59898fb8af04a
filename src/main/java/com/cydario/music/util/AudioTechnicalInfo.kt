package com.cydario.music.util

/**
 * A null field means unknown. bpmEstimated flags that bpm was estimated.
 */
data class AudioTechnicalInfo(
    val bitDepth: Int? = null,
    val channels: Int? = null,
    val bpm: Float? = null,
    val bpmEstimated: Boolean = false
)
