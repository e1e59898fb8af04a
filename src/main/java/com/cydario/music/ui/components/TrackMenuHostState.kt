/*
 * Holds Compose-observed menu state that only show and dismiss can change.
 */
package com.cydario.music.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class TrackMenuHostState {
    var request: TrackMenuRequest? by mutableStateOf(null)
        private set
    var visible by mutableStateOf(false)
        private set

    fun show(request: TrackMenuRequest) {
        this.request = request
        visible = true
    }

    /**
     * Only hides the menu; the last request stays until the next show replaces it.
     */
    fun dismiss() {
        visible = false
    }
}
