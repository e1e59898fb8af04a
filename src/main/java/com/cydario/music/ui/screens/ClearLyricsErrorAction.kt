/*
 * Wraps the controller's clearError as a no-argument callback for UI handlers.
 */
package com.cydario.music.ui.screens

import com.cydario.music.translation.OnlineLyricsController

internal fun clearLyricsErrorAction(
    controller: OnlineLyricsController
): () -> Unit = controller::clearError
