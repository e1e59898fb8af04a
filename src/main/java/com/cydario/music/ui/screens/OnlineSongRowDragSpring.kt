/*
 * Suspends while dragX springs back to 0 from wherever the drag left it, writing each frame into
 * the state.
 */
package com.cydario.music.ui.screens

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState

/** 以弹簧动画把横向拖动偏移回弹到 0 */
internal suspend fun springBackDragX(dragX: MutableFloatState) {
    // A damping ratio below 1 lets the offset overshoot 0 slightly before settling.
    animate(
        initialValue = dragX.floatValue,
        targetValue = 0f,
        animationSpec = spring(
            dampingRatio = 0.78f,
            stiffness = 520f
        )
    ) { value, _ -> dragX.floatValue = value }
}
