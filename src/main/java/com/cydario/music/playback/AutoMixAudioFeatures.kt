/*
 * Per-track tempo, beat timing in microseconds, analysis confidence and energy, used to plan
 * crossfades.
 */
package com.cydario.music.playback

data class AutoMixAudioFeatures(
    val bpm: Float?,
    val beatIntervalUs: Long?,
    val firstBeatUs: Long?,
    val lastBeatUs: Long?,
    val confidence: Float,
    val energy: Float,
    val energyTrend: Float = 0f,
)
