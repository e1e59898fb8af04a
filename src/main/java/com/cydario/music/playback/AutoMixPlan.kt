/*
 * Crossfade settings: overlap length, incoming cue, tempo ratio and beat anchors.
 */
package com.cydario.music.playback

data class AutoMixPlan(
    val overlapMs: Long,
    val incomingCueMs: Long,
    val incomingTempoRatio: Float,
    val beatIntervalUs: Long?,
    val lastOutgoingBeatUs: Long?,
    val beatMatched: Boolean,
)
