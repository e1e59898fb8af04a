/*
 * Turns vertical drags on a scrollbar into scroll requests on a lazy list. Drag start marks the
 * bar dragging and visible and seeds dragFraction from the current scrollFraction. Each move adds
 * the drag distance over travelPx, clamps to 0..1, and maps that fraction to an item index and
 * pixel offset. End or cancel clears dragging and sets the fraction to NaN.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToInt

/**
 * Item sizes are not measured here: the mapping uses stableItemExtentPx as the height of every
 * item, so the thumb moves evenly even when real heights differ.
 */
internal class TransientScrollbarDragHandler(
    private val dragging: MutableState<Boolean>,
    private val visible: MutableState<Boolean>,
    private val scrollFraction: State<Float>,
    private val dragFraction: MutableFloatState,
    private val travelPx: Float,
    private val listState: LazyListState,
    private val totalItems: Int,
    private val viewportPx: Int,
    private val stableItemExtentPx: MutableFloatState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Example: extent 100, 50 items, no padding, viewport 1000 gives stableMaxScroll 4000;
        // fraction 0.33 gives targetPx 1320, index 13, offset 20. Content shorter than the
        // viewport makes stableMaxScroll 0, so any fraction goes to item 0 at offset 0. The extent
        // is floored at 1 so the division never divides by zero.
        detectVerticalDragGestures(
            onDragStart = {
                dragging.value = true
                visible.value = true
                dragFraction.floatValue = scrollFraction.value
            },
            onDragEnd = {
                dragging.value = false
                dragFraction.floatValue = Float.NaN
            },
            onDragCancel = {
                dragging.value = false
                dragFraction.floatValue = Float.NaN
            },
            onVerticalDrag = { change, amount ->
                change.consume()
                dragFraction.floatValue = (dragFraction.floatValue + amount / travelPx).coerceIn(0f, 1f)

                // Map the drag fraction to an item index and offset using a fixed per-item extent
                val extent = stableItemExtentPx.floatValue.coerceAtLeast(1f)
                val layout = listState.layoutInfo
                val stableMaxScroll = (
                    layout.beforeContentPadding +
                        totalItems * extent +
                        layout.afterContentPadding -
                        viewportPx
                    ).coerceAtLeast(0f)
                val targetPx = dragFraction.floatValue * stableMaxScroll
                val targetIndex = (targetPx / extent).toInt().coerceIn(0, (totalItems - 1).coerceAtLeast(0))
                val targetOffset = (targetPx - targetIndex * extent).roundToInt().coerceAtLeast(0)
                listState.requestScrollToItem(targetIndex, targetOffset)
            }
        )
    }
}
