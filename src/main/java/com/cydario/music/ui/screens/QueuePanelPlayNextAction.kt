package com.cydario.music.ui.screens

/**
 * Calls onPlayNext with the queue index fixed at construction.
 */
internal class QueuePanelPlayNextAction(
    private val onPlayNext: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() { onPlayNext(index) }
}
