/*
 * A suspending effect that, from API level S on, asks the given window to blur the content behind
 * it; a null window leaves nothing to change.
 */
package com.cydario.music.ui.screens

import android.os.Build
import android.view.Window
import kotlinx.coroutines.CoroutineScope

internal class NewPlaylistDialogBlurEffect(
    private val window: Window?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // blurBehindRadius exists only from API S, so earlier versions return before touching the
        // window.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
        window?.let { win ->
            val layoutParams = win.attributes
            layoutParams?.blurBehindRadius = 34
            // Assigning the attributes back applies the changed radius to the window.
            win.attributes = layoutParams
        }
    }
}
