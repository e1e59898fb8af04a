/*
 * Adapts a per-entry key function into an index-based one over a fixed list.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.jam.JamQueueEntry

private class JamActiveRoomItemKey(
    private val key: (JamQueueEntry) -> Any,
    private val items: List<JamQueueEntry>,
) : (Int) -> Any {
    /**
     * Reads from the list captured at construction, so an index outside it throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
