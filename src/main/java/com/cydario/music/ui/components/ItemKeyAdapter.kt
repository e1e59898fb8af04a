package com.cydario.music.ui.components

/** 把 item 级 key 供应器适配成 index 级 lambda（桥接到 Compose LazyList 的 key 参数）。 */
internal class ItemKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Reads items when called; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
