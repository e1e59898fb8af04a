package com.cydario.music.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/**
 * Reports the overlay as hidden when the effect leaves composition.
 */
private class OverlayVisibilityDisposable(
    private val onOverlayVisibilityChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Always passes false, whatever the overlay's visibility was before disposal.
        onOverlayVisibilityChanged(false)
    }
}
