/*
 * One track menu entry: a label, an icon and a click callback.
 */
package com.cydario.music.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class TrackMenuAction(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit
)
