package com.cydario.music.ui.screens

/**
 * Key function that ignores its item and always returns null.
 */
private object PlaylistItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
