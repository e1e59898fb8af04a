/*
 * Bundles synced lyrics text, a list of nullable translated lines and a provider name as one
 * value.
 */
package com.cydario.music.translation

data class OnlineBilingualLyrics(
    val syncedLyrics: String,
    val translatedLines: List<String?>,
    val provider: String
)
