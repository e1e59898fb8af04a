package com.cydario.music.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.cydario.music.data.model.Track
import com.cydario.music.util.CoverResolver
import com.cydario.music.util.Prefs
import kotlin.math.absoluteValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bottom space that lists leave free for the floating mini player. */
val LocalFloatingIslandClearance = compositionLocalOf { 0.dp }

/** Id of the track now playing, for rows that mark it. */
val LocalNowPlayingTrackId = compositionLocalOf<Long?> { null }

/**
 * Square cover of [size] dp. A null [model] shows a note on a solid placeholder whose hue follows
 * [placeholderSeed] (the theme's surface variant without one).
 */
@Composable
fun Artwork(
    model: Any?,
    size: Int,
    placeholderSeed: Long? = null,
    cornerRadius: Int = 8,
    modifier: Modifier = Modifier,
) {
    val placeholder = placeholderSeed?.let { Color.hsl((it % 360).absoluteValue.toFloat(), 0.35f, 0.45f) }
        ?: MaterialTheme.colorScheme.surfaceVariant
    Box(
        modifier.size(size.dp).clip(RoundedCornerShape(cornerRadius.dp)).background(placeholder),
        contentAlignment = Alignment.Center,
    ) {
        if (model == null) {
            Icon(Icons.Rounded.MusicNote, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            AsyncImage(model, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/** The artwork location of [track], resolved off the main thread; null while unknown or absent. */
@Composable
fun rememberAlbumArt(track: Track?): String? {
    val context = LocalContext.current
    val art by produceState(track?.artworkUri ?: track?.let { CoverResolver.peek(it.albumId) }, track) {
        if (track == null) return@produceState
        val prefs = Prefs.get(context)
        val safTrees = (Prefs.scanFolders(prefs) + (prefs.getStringSet("saf_trees", emptySet()) ?: emptySet())).toList()
        value = withContext(Dispatchers.IO) { ResolveAlbumArt(context, track, safTrees).invoke(this) }
    }
    return art
}

/** Accent colour of the artwork at [art], the theme's primary colour until (or unless) one is found. */
@Composable
fun rememberArtworkAccent(art: String?): Color {
    val context = LocalContext.current
    val fallback = MaterialTheme.colorScheme.primary
    val accent by produceState<Color?>(null, art) {
        value = art?.let { withContext(Dispatchers.IO) { ArtworkAccent(context, it).invoke(this) } }
    }
    return remember(accent, fallback) { accent ?: fallback }
}

/** The image's average colour (the image scaled to one pixel), or null when it can't be read. */
fun extractArtworkAccent(context: Context, uri: String): Color? = runCatching {
    val options = BitmapFactory.Options().apply { inSampleSize = 8 }
    val bitmap = context.contentResolver.openInputStream(Uri.parse(uri))?.use {
        BitmapFactory.decodeStream(it, null, options)
    } ?: return null
    Color(Bitmap.createScaledBitmap(bitmap, 1, 1, true).getPixel(0, 0))
}.getOrNull()

/** Panel colour of the player's dialogs: light accents are lightened, dark ones darkened. */
fun playerArtworkPanelColor(accent: Color): Color =
    if (accent.luminance() > 0.55f) lerp(accent, Color.White, 0.30f) else lerp(accent, Color.Black, 0.34f)
