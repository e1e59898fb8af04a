/*
 * Gives each list index the key that the key function computes for its element.
 */
package com.cydario.music.ui.screens

internal class ItemKeyFunction(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = key(items[index]) }
