/*
 * Draws the arrow for an expandable description, reading the shared expanded flag on each
 * recomposition so the icon and its accessibility label switch together whenever the flag changes.
 */
package com.cydario.music.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DescriptionToggleIcon(
    private val descriptionExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (descriptionExpanded.value) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
            contentDescription = if (descriptionExpanded.value) "收起简介" else "展开简介",
        )
    }
}
