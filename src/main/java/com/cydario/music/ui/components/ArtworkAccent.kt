package com.cydario.music.ui.components

import android.content.Context
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

/** Extracts the accent colour from the artwork at [uri]. */
internal class ArtworkAccent(
    private val context: Context,
    private val uri: String,
) : suspend (CoroutineScope) -> Color? {

    /**
     * No dispatcher switch happens here; callers must handle a null colour.
     */
    override suspend fun invoke(scope: CoroutineScope): Color? =
        extractArtworkAccent(context, uri)
}
