/*
 * Gives a popup a one-time entrance: on first composition a spring drives a progress value from 0
 * to 1, and a graphics layer maps that progress onto scale, fade and a vertical slide. The default
 * origin sits near the top-right corner, so the popup appears to grow out of that point.
 */
package com.cydario.music.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun Modifier.glassPopupEntrance(
    transformOrigin: TransformOrigin = TransformOrigin(0.88f, 0.08f),
    initialScale: Float = 0.9f,
    initialOffsetY: Dp = (-14).dp,
): Modifier {
    var entered by remember { mutableStateOf(false) }
    // Flipping the flag after composition gives the spring a target change to animate; keyed on
    // Unit, it runs once per entry into composition.
    LaunchedEffect(Unit) {
        entered = true
    }

    val progress by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = spring(
            dampingRatio = 0.8f,
            stiffness = Spring.StiffnessMediumLow,
        ),
        label = "glass-popup-entrance",
    )

    val offsetPx = with(LocalDensity.current) { initialOffsetY.toPx() }

    return this.graphicsLayer {
        // With the default 0.9, progress 0.5 gives a scale of 0.95.
        val scale = initialScale + (1f - initialScale) * progress
        scaleX = scale
        scaleY = scale
        // A damping ratio below 1 can carry progress slightly past 1, so alpha is clamped while
        // scale and offset follow the overshoot.
        alpha = progress.coerceIn(0f, 1f)
        translationY = offsetPx * (1f - progress)
        this.transformOrigin = transformOrigin
    }
}
