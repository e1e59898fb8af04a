package com.cydario.music.ui.screens

internal class NullItemKey(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Every in-range index maps to null. An index outside items still throws when the item is
     * read.
     */
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
