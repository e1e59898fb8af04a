package com.cydario.music.ui.screens

@Suppress("NOTHING_TO_INLINE")
inline fun <T> ItemsIndexedKey(
    crossinline key: (Int, T) -> Any,
    items: List<T>,
): (Int) -> Any = object : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Passes the index with its item; an index outside items throws.
        return key(index, items[index])
    }
}
