/*
 * Wraps dirAudioCount for a DocumentFile folder as a suspending function.
 */
package com.cydario.music.ui.screens

import androidx.documentfile.provider.DocumentFile

suspend fun dirAudioCountAsync(dir: DocumentFile): Int = dirAudioCount(dir)
