/*
 * Both forms turn a list into an index function that reads the entry at that index and always
 * returns null.
 */
package com.cydario.music.ui.screens

import com.cydario.music.translation.OnlineLyricsCandidate

internal class ItemsIndexedContentType(
	private val items: List<OnlineLyricsCandidate>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		// The value is discarded, but an index outside the list still throws.
		items[index]
		return null
	}
}

@Suppress("NOTHING_TO_INLINE")
inline fun <T> ItemsIndexedContentType(items: List<T>): (Int) -> Any? =
    object : (Int) -> Any? {
        override fun invoke(index: Int): Any? {
            items[index]
            return null
        }
    }
