/*
 * Immutable value bundling a track, a string key and an integer index.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.model.Track

internal data class QueueVisualItem(
    val key: String,
    val track: Track,
    val originalIndex: Int
)
