package com.cydario.music.ui.screens

@Suppress("NOTHING_TO_INLINE")
inline fun <T> ItemsIndexedContentType(items: List<T>): (Int) -> Any? =
    object : (Int) -> Any? {
        override fun invoke(index: Int): Any? {
            // Indexing still fails for an index outside items; every item shares the null type.
            items[index]
            return null
        }
    }
