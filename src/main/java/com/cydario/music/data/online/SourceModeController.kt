/*
 * Holds the playback source mode in a StateFlow that is seeded from SharedPreferences when the
 * controller is built. select writes the new mode to the preferences first and then publishes it,
 * so observers and the stored value stay in step.
 */
package com.cydario.music.data.online

import android.content.SharedPreferences
import com.cydario.music.data.model.PlaybackSourceMode
import com.cydario.music.data.model.SourceModeState
import com.cydario.music.util.Prefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Owns the persisted playback source mode choice. */
class SourceModeController(private val prefs: SharedPreferences) {
    private val _state = MutableStateFlow(SourceModeState(Prefs.playbackSourceMode(prefs)))
    val state: StateFlow<SourceModeState> = _state.asStateFlow()

    fun select(mode: PlaybackSourceMode) {
        // Selecting the mode that is already current skips the write and leaves the flow
        // unchanged.
        if (_state.value.selectedMode == mode) return
        Prefs.setPlaybackSourceMode(prefs, mode)
        _state.value = SourceModeState(mode)
    }
}
