/*
 * Content-type lookup for lazy lists; an out-of-range index still throws before null is returned.
 */
package com.cydario.music.ui.screens

/** 没有提供内容类型时，返回 null。 */
class IndexedItemNoContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
