/*
 * Computes per-row graphics-layer offset and scale during a reorder, fed by the progress value and
 * moving-from index that the reorder animation sets.
 */
package com.cydario.music.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Dp
import kotlin.math.PI
import kotlin.math.sin

internal class SmartRowMoveLayer(
    private val isMoving: Boolean,
    private val step: Dp,
    private val progress: Float,
    private val movesRight: Boolean,
    private val movingFromIndexState: MutableState<Int>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        val translationPx = when {
            // With step 100 px, from index 3 and progress 0.25, the moving row sits 225 px right,
            // reaching 0 at progress 1.
            isMoving -> with(graphicsLayer) { step.toPx() } *
                    movingFromIndexState.value.coerceAtLeast(0) *
                    (1f - progress)
            movesRight -> -with(graphicsLayer) { step.toPx() } * (1f - progress)
            else -> 0f
        }
        graphicsLayer.translationX = translationPx
        // Peaks at progress 0.5, scaling to 1.035.
        val lift = if (isMoving) sin((progress * PI).toFloat()) else 0f
        graphicsLayer.scaleX = 1f + 0.035f * lift
        graphicsLayer.scaleY = 1f + 0.035f * lift
    }
}
