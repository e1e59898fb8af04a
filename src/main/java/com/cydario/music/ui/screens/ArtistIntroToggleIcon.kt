/*
 * Shows a chevron that reflects the shared flag for whether the artist introduction is expanded.
 * The icon only reads the flag, and it swaps whenever the caller changes it.
 */
package com.cydario.music.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 艺术家简介展开/收起 icon 槽位 */
@Composable
internal fun ArtistIntroToggleIcon(
    introductionExpanded: MutableState<Boolean>,
) {
    Icon(
        imageVector = if (introductionExpanded.value) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
        contentDescription = if (introductionExpanded.value) "收起简介" else "展开简介",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
