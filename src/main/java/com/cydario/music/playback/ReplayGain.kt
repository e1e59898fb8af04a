package com.cydario.music.playback

import com.cydario.music.data.model.Track
import kotlin.math.pow

/**
 * Player volume factor for Prefs.replayGainMode ("off", "track", "album") from the track's tag
 * gain in dB. Untagged tracks keep full volume, and a positive gain can't raise it past 1.
 */
internal fun replayGainVolume(mode: String, track: Track?): Float {
    val gainDb = when (mode) {
        "track" -> track?.replayGainTrack
        "album" -> track?.replayGainAlbum
        else -> null
    } ?: return 1f
    return 10.0.pow(gainDb / 20.0).toFloat().coerceIn(0f, 1f)
}
