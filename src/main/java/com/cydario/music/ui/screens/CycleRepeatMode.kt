/*
 * Adapts PlaybackController.cycleRepeatMode into a () -> Unit callback; each invocation calls it
 * once.
 */
package com.cydario.music.ui.screens

import com.cydario.music.playback.PlaybackController

internal class CycleRepeatMode(
    private val controller: PlaybackController,
) : () -> Unit {
    override fun invoke() {
        controller.cycleRepeatMode()
    }
}
