package com.cydario.music.data.model

/** Selected playback source mode. */
data class SourceModeState(
  val selectedMode: PlaybackSourceMode = PlaybackSourceMode.Local,
)
