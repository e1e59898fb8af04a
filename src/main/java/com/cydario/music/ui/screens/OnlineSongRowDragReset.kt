/*
 * Suspends while dragX animates from its current value to 0, writing each frame into the state.
 */
package com.cydario.music.ui.screens

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableFloatState

/** 以默认动画把横向拖动偏移归零 */
internal suspend fun resetDragX(dragX: MutableFloatState) {
    animate(
        initialValue = dragX.floatValue,
        targetValue = 0f
    ) { value, _ -> dragX.floatValue = value }
}
