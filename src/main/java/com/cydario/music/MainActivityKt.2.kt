package com.cydario.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

@Composable
private fun ArtworkHeroOverlay(
    artworkUri: String?,
    source: Rect?,
    target: Rect?,
    progress: Animatable<Float, AnimationVector1D>,
) {
    // Without a source nothing is drawn. Without a target the overlay stays at the source size and
    // place.
    val from = source ?: return
    val to = target ?: from
    val density = LocalDensity.current
    // Floored at 1 px so the scale ratios below never divide by zero.
    val toWidth = to.width.coerceAtLeast(1f)
    val toHeight = to.height.coerceAtLeast(1f)
    // Start scale is source size over target size, floored at 0.01 so the layer never collapses to
    // zero. Example: 60 px over 300 px gives 0.2, and at t = 0.5 the scale is 0.6.
    val fromScaleX = (from.width / toWidth).coerceAtLeast(0.01f)
    val fromScaleY = (from.height / toHeight).coerceAtLeast(0.01f)
    // Layers scale about their centre by default, so shifting by the centre difference lines the
    // scaled box up with the source. Example: source centre x 100, target 400 gives dx -300, and
    // at t = 0.5 the shift is -150.
    val dx = from.center.x - to.center.x
    val dy = from.center.y - to.center.y
    val overlayShape = RoundedCornerShape(24.dp)

    Box(
        modifier = Modifier
            .zIndex(30f)
            .offset { IntOffset(to.left.roundToInt(), to.top.roundToInt()) }
            .size(
                width = with(density) { toWidth.toDp() },
                height = with(density) { toHeight.toDp() },
            )
            // Laid out at the target bounds; scaled and shifted back towards the source bounds until progress reaches 1.
            .graphicsLayer {
                // Progress is read inside the layer block, so each frame only redraws the layer
                // instead of recomposing.
                val t = progress.value
                scaleX = fromScaleX * (1f - t) + t
                scaleY = fromScaleY * (1f - t) + t
                translationX = dx * (1f - t)
                translationY = dy * (1f - t)
                shape = overlayShape
                clip = true
                // The shadow fades out as the overlay settles.
                shadowElevation = 10.dp.toPx() * (1f - t)
            }
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        if (artworkUri != null) {
            AsyncImage(
                model = artworkUri,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                imageVector = Icons.Rounded.MusicNote,
                contentDescription = null,
                modifier = Modifier.size(72.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
