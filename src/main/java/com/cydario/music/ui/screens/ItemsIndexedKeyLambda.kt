/*
 * Adapts a key function that takes an index and an item into one that takes only an index, reading
 * the item from the list.
 */
package com.cydario.music.ui.screens

private class ItemsIndexedKeyLambda(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
