package com.cydario.music.ui.screens

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs findLyrics on Dispatchers.IO and returns its result unchanged, including null.
 */
suspend fun lyricsForAudio(context: Context, dir: DocumentFile, audioName: String): String? =
    withContext(Dispatchers.IO) { com.cydario.music.ui.screens.findLyrics(context, dir, audioName) }
