package com.cydario.music.ui.screens

/**
 * Calls onRemove with the captured index when a row is swiped away.
 */
internal class QueuePanelRemoveAction(
    private val onRemove: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() { onRemove(index) }
}
