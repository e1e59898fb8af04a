/*
 * Draws a vertical scrollbar thumb for a lazy list, positioned by the list's scroll fraction or,
 * while one is set, by a drag fraction. Sizes are worked out in dp, and the thumb's travel is
 * converted to pixels. Touches on a 30dp strip go to a remembered drag handler that shares the
 * dragging, visibility, drag-fraction and item-extent states with the caller.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxWithConstraintsScope.TransientLibraryScrollbarContent(
    thumbRatio: Float,
    density: Density,
    totalItems: Int,
    scrollFraction: State<Float>,
    stableItemExtentPx: MutableFloatState,
    listState: LazyListState,
    viewportPx: Int,
    dragFraction: MutableFloatState,
    dragging: MutableState<Boolean>,
    visible: MutableState<Boolean>
) {
    val contentHeight = maxHeight
    val verticalInset = 10.dp
    // Leaves 10dp at top and bottom, with a 1dp floor so later sizes stay positive in a tiny box.
    val trackHeight = (contentHeight - verticalInset * 2).coerceAtLeast(1.dp)
    // For example, a 400dp box gives a 380dp track; a 0.05 ratio would give 19dp, which is raised
    // to 42dp.
    val thumbHeight = (trackHeight * thumbRatio).coerceAtLeast(42.dp).coerceAtMost(trackHeight)
    // This is how far the thumb's top can move: 338dp in the example above. The floor keeps it
    // positive when the thumb fills the track.
    val thumbTravelHeight = (trackHeight - thumbHeight).coerceAtLeast(1.dp)
    // While dragging, the thumb follows the drag position instead of the list scroll position
    val displayedFraction =
        if (dragFraction.floatValue.isNaN()) scrollFraction.value else dragFraction.floatValue
    val travelPx = with(density) { thumbTravelHeight.toPx() }.coerceAtLeast(1f)
    val verticalInsetPx = with(density) { verticalInset.toPx() }
    // The handler is rebuilt when any key changes, so drags are converted using the current travel
    // and list sizes.
    val scrollbarHandler: PointerInputEventHandler = remember(
        scrollFraction,
        travelPx,
        stableItemExtentPx,
        listState,
        totalItems,
        viewportPx
    ) {
        TransientScrollbarDragHandler(
            dragging = dragging,
            visible = visible,
            scrollFraction = scrollFraction,
            dragFraction = dragFraction,
            travelPx = travelPx,
            listState = listState,
            totalItems = totalItems,
            viewportPx = viewportPx,
            stableItemExtentPx = stableItemExtentPx
        )
    }
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .width(30.dp)
            .pointerInput(totalItems, thumbTravelHeight, scrollbarHandler),
        contentAlignment = Alignment.TopStart
    ) {
        // At fraction 0.5 with 338dp of travel, the thumb's top sits 10dp + 169dp down, converted
        // to pixels.
        val thumbPositionLayerBlock = remember(verticalInsetPx, travelPx, displayedFraction) {
            val block: GraphicsLayerScope.() -> Unit = {
                translationY = verticalInsetPx + travelPx * displayedFraction
            }
            block
        }
        // The 6dp-wide, fully rounded thumb sits 5dp in from the strip's right edge.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .graphicsLayer(thumbPositionLayerBlock)
                .padding(end = 5.dp)
                .width(6.dp)
                .height(thumbHeight)
                .clip(RoundedCornerShape(50))
                .background(MaterialTheme.colorScheme.primary)
        )
    }
}
