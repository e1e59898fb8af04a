package com.cydario.music.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope

/** Animates the player bar's swipe offset from [start] back to zero over 180 ms. */
internal class PlayerBarSnapBack180(
    private val start: Float,
    private val swipeOffset: MutableFloatState,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the 180 ms tween finishes, writing every frame's value into the state so
        // readers recompose as it moves.
        animate(start, 0f, animationSpec = tween(180)) { value, _ ->
            swipeOffset.floatValue = value
        }
    }
}
