package com.cydario.music.ui.screens

import com.cydario.music.translation.OnlineLyricsCandidate
import kotlin.jvm.functions.Function1

internal class ItemsIndexedKey(
	private val key: (Int, OnlineLyricsCandidate) -> Any,
	private val items: List<OnlineLyricsCandidate>,
) : Function1<Int, Any> {
	/**
	 * Reads the item at index before calling key, so an out-of-range index throws.
	 */
	override fun invoke(index: Int): Any = key.invoke(index, items.get(index))
}
