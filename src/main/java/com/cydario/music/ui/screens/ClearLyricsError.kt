/*
 * Adapts OnlineLyricsController.clearError into a () -> Unit callback held by reference.
 */
package com.cydario.music.ui.screens

import com.cydario.music.translation.OnlineLyricsController

internal class ClearLyricsError(
    private val controller: OnlineLyricsController,
) : () -> Unit {
    override fun invoke() {
        controller.clearError()
    }
}
