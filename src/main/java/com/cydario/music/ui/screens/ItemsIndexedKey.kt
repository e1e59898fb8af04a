/*
 * Both forms adapt an (index, item) key function to take only the index, looking the item up in
 * items; the class is fixed to candidates, the function is generic.
 */
package com.cydario.music.ui.screens

import com.cydario.music.translation.OnlineLyricsCandidate

internal class ItemsIndexedKey(
	private val key: (Int, OnlineLyricsCandidate) -> Any,
	private val items: List<OnlineLyricsCandidate>,
) : (Int) -> Any {
	override fun invoke(index: Int): Any = key(index, items[index])
}

@Suppress("NOTHING_TO_INLINE")
inline fun <T> ItemsIndexedKey(
    crossinline key: (Int, T) -> Any,
    items: List<T>,
): (Int) -> Any = object : (Int) -> Any {
    // key must be crossinline because it is called inside this object's method, not in the inline
    // body itself.
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
