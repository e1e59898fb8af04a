/*
 * Immutable equalizer snapshot; defaults mean no session, no bands, empty level lists and a -1500
 * to 1500 range.
 */
package com.cydario.music.playback

data class EqState(
    val available: Boolean = false,
    val sessionAttached: Boolean = false,
    val enabled: Boolean = false,
    val bands: Int = 0,
    val bandLevels: List<Int> = emptyList(),
    val bandFrequenciesHz: List<Int> = emptyList(),
    val minBandLevel: Int = -1500,
    val maxBandLevel: Int = 1500,
    val presetName: String = "原始音效"
)
