/*
 * A key function that ignores its item and always returns null.
 */
package com.cydario.music.ui.screens

internal object NullItemKey : (Any?) -> Any? { override fun invoke(it: Any?): Any? = null }
