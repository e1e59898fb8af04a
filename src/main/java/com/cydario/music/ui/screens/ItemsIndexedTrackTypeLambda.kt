package com.cydario.music.ui.screens

/**
 * Index and items are ignored; all rows report one content type.
 */
private class ItemsIndexedTrackTypeLambda(
    private val items: List<Any>,
) : (Int) -> Any? {
    // Every row in the list shares the same content type.
    override fun invoke(index: Int): Any? = "track"
}
