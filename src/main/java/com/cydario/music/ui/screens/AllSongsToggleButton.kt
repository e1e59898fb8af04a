/*
 * Renders the expand button for the full song list; each click flips the shared allSongsExpanded
 * flag, and anything reading that state recomposes.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AllSongsToggleButton(
    private val allSongsExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SongSectionExpandButton(
            expanded = allSongsExpanded.value,
            onClick = { allSongsExpanded.value = !allSongsExpanded.value },
        )
    }
}
