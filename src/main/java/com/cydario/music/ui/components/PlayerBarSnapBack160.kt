package com.cydario.music.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope

/** Animates the player bar's swipe offset from [start] back to zero over 160 ms. */
internal class PlayerBarSnapBack160(
    private val start: Float,
    private val swipeOffset: MutableFloatState,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Same as the 180 ms variant but 40 ms shorter; suspends until the offset reaches zero.
        animate(start, 0f, animationSpec = tween(160)) { value, _ ->
            swipeOffset.floatValue = value
        }
    }
}
