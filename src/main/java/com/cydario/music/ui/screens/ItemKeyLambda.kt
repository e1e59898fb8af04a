/*
 * Adapts a two-argument key function into an index-only lookup over items.
 */
package com.cydario.music.ui.screens

internal class ItemKeyLambda(
    private val key: (Int, QueueVisualItem) -> Any,
    private val items: List<QueueVisualItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
