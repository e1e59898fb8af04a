package com.cydario.music.ui.screens

import com.cydario.music.translation.OnlineLyricsCandidate
import kotlin.jvm.functions.Function1

internal class ItemsIndexedContentType(
	private val items: List<OnlineLyricsCandidate>,
) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? {
		// This lookup only enforces bounds; every item shares the null content type.
		items.get(index)
		return null
	}
}
