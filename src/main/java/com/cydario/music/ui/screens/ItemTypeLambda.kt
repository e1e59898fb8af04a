package com.cydario.music.ui.screens

/**
 * Gives every valid index the content type null; an index outside items throws.
 */
internal class ItemTypeLambda(private val items: List<QueueVisualItem>) : (Int) -> Any? {
    // Every item shares the default content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
