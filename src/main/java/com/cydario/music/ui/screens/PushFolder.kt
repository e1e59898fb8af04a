/*
 * Opens a subfolder by appending it to the navigation stack and making it the current folder.
 */
package com.cydario.music.ui.screens

import androidx.compose.runtime.MutableState
import androidx.documentfile.provider.DocumentFile

// 进入子目录
internal class PushFolder(private val dir: DocumentFile, private val stack: MutableState<List<DocumentFile>>, private val current: MutableState<DocumentFile>) : () -> Unit {
    /**
     * The stack gets a new list instead of being changed in place, so assigning it is seen as a
     * state change.
     */
    override fun invoke() { stack.value = stack.value + dir; current.value = dir }
}
