package com.cydario.music.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope

/** Animates a track row's horizontal drag back to zero with the default animation spec. */
internal class TrackRowAnimateBack(
    private val dragX: MutableFloatState,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // With no spec given, animate uses its default spring; the start is the drag value at
        // launch time.
        animate(dragX.floatValue, 0f) { value, _ ->
            dragX.floatValue = value
        }
    }
}
