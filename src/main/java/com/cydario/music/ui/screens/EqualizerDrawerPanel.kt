/*
 * Hosts the equalizer screen in a player drawer. EqualizerDrawer owns the drag state (isDragging,
 * dragY) and hands it, with the caller's visibility state, both to PlayerDrawer and to the panel
 * it draws. The panel's grab handle feeds pointer gestures to an EqualizerDragHandler built on
 * those same MutableState objects, so the handle and the drawer work on one shared offset and one
 * visibility flag. Below the handle, the panel re-themes MaterialTheme with colors mixed from the
 * accent and a dark panel background, so EqualizerScreen draws light content on the drawer. The
 * screen's back action hides the drawer by clearing visible.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.components.playerArtworkPanelColor

/**
 * The states passed in are owned by EqualizerDrawer and are written in place, not copied. A change
 * made here reaches PlayerDrawer through the same objects.
 */
@Composable
private fun EqualizerDrawerPanel(
    accent: Color,
    panelBg: Color,
    isDragging: MutableState<Boolean>,
    dragY: MutableState<Float>,
    visible: MutableState<Boolean>,
    vm: AppViewModel,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Grab handle area that receives the drawer's drag gestures
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .pointerInput(Unit, remember {
                    // The handler is remembered once and pointerInput is keyed on Unit, so
                    // recomposition does not restart the gesture. The handler holds the
                    // MutableState objects themselves, not their values, so it always reads and
                    // writes the current drag and visibility.
                    EqualizerDragHandler(
                        isDragging = isDragging,
                        dragY = dragY,
                        visible = visible,
                    )
                }),
            contentAlignment = Alignment.Center,
        ) {
            // A corner radius larger than half of the 5 dp height gives the pill fully round ends.
            Box(
                modifier = Modifier
                    .width(44.dp)
                    .height(5.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color.White.copy(alpha = 0.34f)),
            )
        }
        // Theme the equalizer with colors derived from the accent and the panel background
        val drawerColorScheme = MaterialTheme.colorScheme.copy(
            primary = lerp(accent, Color.White, 0.48f),
            onPrimary = Color.White,
            primaryContainer = lerp(panelBg, Color.White, 0.16f),
            onPrimaryContainer = Color.White,
            secondary = lerp(accent, Color.White, 0.62f),
            onSecondary = Color.White,
            secondaryContainer = lerp(panelBg, Color.White, 0.13f),
            onSecondaryContainer = Color.White,
            tertiary = Color.White.copy(alpha = 0.9f),
            onTertiary = Color.White,
            tertiaryContainer = lerp(panelBg, Color.White, 0.11f),
            onTertiaryContainer = Color.White,
            background = panelBg,
            onBackground = Color.White,
            surface = panelBg,
            onSurface = Color.White,
            surfaceVariant = lerp(panelBg, Color.White, 0.1f),
            onSurfaceVariant = Color.White.copy(alpha = 0.72f),
            outline = Color.White.copy(alpha = 0.42f),
            outlineVariant = Color.White.copy(alpha = 0.22f),
            surfaceContainerHigh = lerp(panelBg, Color.White, 0.08f),
        )
        // Only this subtree sees the drawer scheme. Containers and surface variants are the panel
        // background lifted 8–16% toward white, so layered surfaces stay distinct on the dark
        // drawer. Primary and secondary are the accent lightened toward white.
        MaterialTheme(colorScheme = drawerColorScheme) {
            // Text and icons with no explicit color take white from onSurface instead of the
            // content color set outside.
            CompositionLocalProvider(
                LocalContentColor provides drawerColorScheme.onSurface,
            ) {
                // The back action only clears visible and leaves dragY and isDragging as they are.
                EqualizerScreen(
                    vm = vm,
                    onBack = {
                        visible.value = false
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

/** The equalizer drawer as the player hosts it on [visible]. */
@Composable
internal fun EqualizerDrawer(vm: AppViewModel, accent: Color, visible: MutableState<Boolean>) {
    // Both states are remembered here rather than in the panel, so they outlive recompositions of
    // the drawer content.
    val isDragging = remember { mutableStateOf(false) }
    val dragY = remember { mutableStateOf(0f) }
    // dragY goes to PlayerDrawer and also to the panel's drag handler, so both work on the same
    // offset value.
    PlayerDrawer(visible, accent, dragY, null) {
        // The panel background is derived from the accent through playerArtworkPanelColor, so the
        // drawer color follows the artwork.
        EqualizerDrawerPanel(accent, playerArtworkPanelColor(accent), isDragging, dragY, visible, vm)
    }
}
