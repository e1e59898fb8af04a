/*
 * Turns an (index, item) key function into one that takes only the index by looking the item up;
 * index must lie within items, or the lookup throws.
 */
package com.cydario.music.ui.screens

internal class IndexedItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
