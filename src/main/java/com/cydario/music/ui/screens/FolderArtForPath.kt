/*
 * Looks up art for a folder path by passing the given SAF tree list to FolderArtResolver on the IO
 * dispatcher, and returns its string or null.
 */
package com.cydario.music.ui.screens

import android.content.Context
import com.cydario.music.util.FolderArtResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun folderArtForPath(context: Context, safTrees: List<String>, folderPath: String): String? =
    withContext(Dispatchers.IO) {
        FolderArtResolver.resolveForPath(context, safTrees, folderPath)
    }
