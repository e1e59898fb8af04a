/*
 * Returns null for every item it receives, including null.
 */
package com.cydario.music.ui.screens

private object JamActiveRoomDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
