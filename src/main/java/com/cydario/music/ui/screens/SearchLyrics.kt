/*
 * Adapts OnlineLyricsController.search into a () -> Unit callback; each invocation calls search
 * once.
 */
package com.cydario.music.ui.screens

import com.cydario.music.translation.OnlineLyricsController

internal class SearchLyrics(
    private val controller: OnlineLyricsController,
) : () -> Unit {
    override fun invoke() {
        controller.search()
    }
}
