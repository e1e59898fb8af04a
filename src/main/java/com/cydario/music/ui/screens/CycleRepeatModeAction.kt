/*
 * Binds cycleRepeatMode on the given controller into a no-argument UI callback.
 */
package com.cydario.music.ui.screens

import com.cydario.music.playback.PlaybackController

internal fun cycleRepeatModeAction(
    controller: PlaybackController
): () -> Unit = controller::cycleRepeatMode
