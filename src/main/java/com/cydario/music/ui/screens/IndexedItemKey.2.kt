package com.cydario.music.ui.screens

/** 返回第 [index] 项所属 LazyList item 的稳定键。 */
class IndexedItemKey(
    private val items: List<Any>,
    private val key: (index: Int, item: Any) -> Any,
) : (Int) -> Any {
    /**
     * items[index] throws for an index outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
