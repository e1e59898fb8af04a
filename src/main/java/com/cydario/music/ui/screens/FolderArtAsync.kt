/*
 * Wraps FolderArtResolver.detectFolderArt as a suspending function and returns its nullable string
 * for a folder.
 */
package com.cydario.music.ui.screens

import androidx.documentfile.provider.DocumentFile
import com.cydario.music.util.FolderArtResolver

suspend fun folderArtAsync(dir: DocumentFile): String? = FolderArtResolver.detectFolderArt(dir)
