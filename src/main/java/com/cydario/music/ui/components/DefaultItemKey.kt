package com.cydario.music.ui.components

/** 默认的 item key 供应器：不提供 key。 */
internal object DefaultItemKey : (Any?) -> Void? {
    /**
     * Returns null for every item, so LazyList falls back to position-based keys.
     */
    override fun invoke(item: Any?): Void? = null
}
