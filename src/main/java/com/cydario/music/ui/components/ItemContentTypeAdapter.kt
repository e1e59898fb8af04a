/*
 * Turns an item-level content-type function into an index-level one by reading items[index].
 */
package com.cydario.music.ui.components

/** 同上，content-type 供应器适配。 */
internal class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
