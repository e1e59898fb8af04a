package com.cydario.music.ui.screens

/**
 * Calls onSelect with the captured queue index when a row is clicked.
 */
internal class QueuePanelSelectAction(
    private val onSelect: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() { onSelect(index) }
}
