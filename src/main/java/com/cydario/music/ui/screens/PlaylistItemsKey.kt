/*
 * Turns a per-item key function into a lookup by index; keys are non-null.
 */
package com.cydario.music.ui.screens

private class PlaylistItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
