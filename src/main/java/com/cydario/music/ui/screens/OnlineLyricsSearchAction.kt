package com.cydario.music.ui.screens

import com.cydario.music.translation.OnlineLyricsController

/**
 * Bound reference, so calls always reach this controller instance.
 */
internal fun onlineLyricsSearchAction(
    controller: OnlineLyricsController
): () -> Unit = controller::search
