package com.cydario.music.ui.screens

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.cydario.music.util.FolderArtResolver
import java.util.Locale

/**
 * Runs findLyrics on Dispatchers.IO and returns its result unchanged, including null.
 */
suspend fun lyricsForAudio(context: Context, dir: DocumentFile, audioName: String): String? =
    withContext(Dispatchers.IO) { findLyrics(context, dir, audioName) }

/** The lyrics file in [dir] (or its subfolders) named like [audioName] without its extension. */
internal fun findLyrics(context: Context, dir: DocumentFile, audioName: String): String? =
    FolderArtResolver.buildLrcMap(context, dir)[audioName.substringBeforeLast('.').lowercase(Locale.ROOT)]
