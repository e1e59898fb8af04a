/*
 * Carries the screen rectangle a track menu is anchored to, its optional action callbacks and any
 * extra custom actions.
 */
package com.cydario.music.ui.components

import androidx.compose.ui.unit.IntRect

data class TrackMenuRequest(
    val anchor: IntRect,
    val onAddToPlaylist: (() -> Unit)? = null,
    val onRemoveFromPlaylist: (() -> Unit)? = null,
    val onDeleteFile: (() -> Unit)? = null,
    val onShareFile: (() -> Unit)? = null,
    val customActions: List<TrackMenuAction> = emptyList(),
)
