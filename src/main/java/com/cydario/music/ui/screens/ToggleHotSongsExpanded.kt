/*
 * Flips the shared hot-songs expanded flag each time it is invoked.
 */
package com.cydario.music.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleHotSongsExpanded(
    private val hotSongsExpanded: MutableState<Boolean>,
) {
    operator fun invoke() {
        hotSongsExpanded.value = !hotSongsExpanded.value
    }
}
