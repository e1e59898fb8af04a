/*
 * Runs a callback before each draw of the node's host view and returns a handle whose dispose()
 * removes that listener.
 */
package dev.chrisbanes.haze

import android.view.ViewTreeObserver
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.DisposableHandle

internal fun CompositionLocalConsumerModifierNode.doOnPreDraw(
    listener: OnPreDrawListener,
): DisposableHandle {
    val view = currentValueOf(LocalView)
    // Returning true never cancels the pending draw.
    val preDrawListener = android.view.ViewTreeObserver.OnPreDrawListener {
        listener.invoke()
        true
    }

    val vto = view.viewTreeObserver
    vto.addOnPreDrawListener(preDrawListener)

    return object : DisposableHandle {
        override fun dispose() {
            // A dead observer rejects calls, so removal falls back to the view's current observer.
            val aliveVto = if (vto.isAlive) vto else view.viewTreeObserver
            aliveVto.removeOnPreDrawListener(preDrawListener)
        }
    }
}
