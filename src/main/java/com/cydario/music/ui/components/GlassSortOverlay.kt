/*
 * Shows a blurred glass panel pinned to the top end of the screen, where the user picks a sort key
 * and an ascending or descending order. The component keeps no state of its own. The highlighted
 * key, the order and the visibility all come from the caller, and every tap is only reported back
 * through a callback, so nothing on screen changes until the caller passes new values. A
 * full-screen transparent layer behind the panel closes it when tapped, while taps on the panel
 * itself are consumed there. The blur comes from hazeEffect, driven by the caller's hazeState.
 */
package com.cydario.music.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect

/**
 * Each option is a (key, label) pair. The key is compared with selectedKey and passed to onSelect,
 * while only the label is shown. If no key matches, no row is highlighted. If keys repeat, every
 * matching row lights up. An empty list leaves just the header and the order row.
 */
@Composable
fun GlassSortOverlay(
    visible: Boolean,
    hazeState: HazeState,
    options: List<Pair<String, String>>,
    selectedKey: String,
    descending: Boolean,
    onSelect: (String) -> Unit,
    onDirectionChange: (Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    // One shape is shared by clip and border, so the outline follows the clipped corners exactly.
    val shape = RoundedCornerShape(22.dp)
    // This style is rebuilt from the theme on each recomposition. The fallbackTint, at a much
    // higher 0.82 alpha, is what Haze paints when it cannot blur, so the panel stays readable.
    val hazeStyle = HazeStyle(
        backgroundColor = MaterialTheme.colorScheme.surface,
        tints = listOf(
            HazeTint(MaterialTheme.colorScheme.surface.copy(alpha = 0.28f)),
            HazeTint(MaterialTheme.colorScheme.primary.copy(alpha = 0.055f))
        ),
        blurRadius = 44.dp,
        noiseFactor = 0.045f,
        fallbackTint = HazeTint(MaterialTheme.colorScheme.surface.copy(alpha = 0.82f))
    )

    // The animations apply to the full-size Box below, so the slide lambdas receive the whole
    // overlay's size, not the panel's. For example, on an 1800 px tall screen the enter slide
    // starts 200 px higher. TransformOrigin(1f, 0f) is the top-right corner, which matches the
    // TopEnd placement, so the panel grows from and shrinks into that corner. Enter uses springs
    // with a 140 ms fade, and exit uses fixed 150 ms tweens.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(140)) + scaleIn(
            initialScale = 0.76f,
            transformOrigin = TransformOrigin(1f, 0f),
            animationSpec = spring(dampingRatio = 0.8f, stiffness = Spring.StiffnessMediumLow)
        ) + slideInVertically(
            initialOffsetY = { -it / 9 },
            animationSpec = spring(dampingRatio = 0.8f, stiffness = Spring.StiffnessMediumLow)
        ) + slideInHorizontally(
            initialOffsetX = { it / 9 },
            animationSpec = spring(dampingRatio = 0.8f, stiffness = Spring.StiffnessMediumLow)
        ),
        exit = fadeOut(animationSpec = tween(125)) + scaleOut(
            targetScale = 0.78f,
            transformOrigin = TransformOrigin(1f, 0f),
            animationSpec = tween(150)
        ) + slideOutVertically(
            targetOffsetY = { -it / 10 },
            animationSpec = tween(150)
        ) + slideOutHorizontally(
            targetOffsetX = { it / 10 },
            animationSpec = tween(150)
        )
    ) {
        // This transparent layer is the tap-outside-to-close target. indication = null suppresses
        // the ripple that would otherwise flash across the whole screen.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss
                ),
            contentAlignment = Alignment.TopEnd
        ) {
            // Modifier order matters here. The outer padding places the panel 60 dp down and 10 dp
            // in, outside the clipped area. The clip comes before hazeEffect, so the blur stays
            // inside the rounded shape. The tap-swallowing clickable sits before the inner 12 dp
            // padding, so the padded edges also block dismissal.
            Column(
                modifier = Modifier
                    .padding(top = 60.dp, end = 10.dp)
                    .widthIn(min = 210.dp, max = 252.dp)
                    .clip(shape)
                    .hazeEffect(state = hazeState, style = hazeStyle)
                    .border(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.16f),
                        shape = shape
                    )
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                MaterialTheme.colorScheme.surface.copy(alpha = 0.10f),
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.035f)
                            )
                        )
                    )
                    // Swallows taps on the panel so they don't reach the dismiss layer
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    )
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The header keeps the title at the start and the close button at the end. The
                // button calls the same onDismiss as tapping outside.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "排序方式",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // Closing here does not change the current sort key or order.
                    TextButton(
                        onClick = onDismiss
                    ) { Text("关闭") }
                }
                // Rows follow the list's order. Each row works out its own selected flag by plain
                // string equality with selectedKey.
                options.forEach { (key, label) ->
                    val selected = key == selectedKey
                    // clip comes before background and clickable, so both the highlight and the
                    // press ripple follow the 13 dp corners. Tapping the row that is already
                    // selected still calls onSelect with the same key.
                    Text(
                        text = label,
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (selected) {
                            MaterialTheme.colorScheme.onPrimaryContainer
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(13.dp))
                            .background(
                                if (selected) {
                                    // The selected fill is mostly opaque, and unselected rows get
                                    // only a faint 0.10 wash of surface color.
                                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.78f)
                                } else {
                                    MaterialTheme.colorScheme.surface.copy(alpha = 0.10f)
                                }
                            )
                            .clickable { onSelect(key) }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    )
                }
                // The order control is a two-segment row spaced 7 dp apart, separated from the
                // options by an extra 3 dp.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 3.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    // The pairs are fixed. false carries the first label and true the second, and
                    // the value is passed unchanged to onDirectionChange, so the callback's
                    // Boolean means "descending". Tapping the active segment still fires the
                    // callback.
                    listOf(false to "正序", true to "反序").forEach { (value, label) ->
                        val selected = descending == value
                        // weight(1f) on both segments splits the row width evenly, and the label
                        // is centered. Its fills, 0.82 and 0.16, are a little stronger than the
                        // option rows' 0.78 and 0.10.
                        Text(
                            text = label,
                            color = if (selected) {
                                MaterialTheme.colorScheme.onPrimaryContainer
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            },
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(13.dp))
                                .background(
                                    if (selected) {
                                        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.82f)
                                    } else {
                                        MaterialTheme.colorScheme.surface.copy(alpha = 0.16f)
                                    }
                                )
                                .clickable { onDirectionChange(value) }
                                .padding(vertical = 8.dp)
                        )
                    }
                }
            }
        }
    }
}
