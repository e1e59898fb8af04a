/*
 * Runs a suspend spring animation that returns a track row's shared drag offset to zero, frame by
 * frame.
 */
package com.cydario.music.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope

/** Springs a track row's horizontal drag back to zero. */
internal class TrackRowSpringBack(
    private val dragX: MutableFloatState,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Starts from the offset read at call time; a damping ratio below 1 lets the row overshoot
        // zero slightly before settling.
        animate(dragX.floatValue, 0f, animationSpec = spring(dampingRatio = 0.78f, stiffness = 520f)) { value, _ ->
            dragX.floatValue = value
        }
    }
}
