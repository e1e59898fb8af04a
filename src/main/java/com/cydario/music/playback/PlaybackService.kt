package com.cydario.music.playback

import android.os.Bundle
import androidx.media3.common.MimeTypes
import com.cydario.music.data.model.Track
import java.util.Locale

private const val AUTOMIX_HANDOFF_LEAD_MS = 1_300L
private const val AUTOMIX_HANDOFF_MS = 560L
private const val AUTOMIX_MIN_DURATION_MS = 1_500L
private const val AUTOMIX_PRELOAD_WINDOW_MS = 24_000L
private const val AUTOMIX_PROBE_MS = 5_500L
private const val AUTOMIX_PROMOTION_GUARD_MS = 180L
private const val SEEK_END_GUARD_MS = 80L
private const val SEEK_MIN_ADVANCE_MS = 120L
private const val SEEK_RECOVERY_COOLDOWN_MS = 1_000L
private const val SEEK_STALL_CHECK_MS = 800L
private const val SEEK_STALL_CONFIRM_MS = 400L
private const val SPECTRUM_CLOCK_REANCHOR_THRESHOLD_US = 40_000L
private const val SPECTRUM_SEEK_BLEND_MS = 192L
private const val SPECTRUM_SEEK_SETTLE_MS = 96L
private const val SPECTRUM_TRACK_FADE_IN_MS = 150L
private const val SPECTRUM_TRACK_FADE_OUT_MS = 96L
private const val SPECTRUM_TRACK_HANDOFF_WINDOW_MS = 600L

/**
 * The extension comes from format, then the file path, then the URI with any query removed;
 * "a.FLAC?x=1" gives "flac". Unknown extensions return null.
 */
internal fun Track.mimeType(): String? {
    val ext = format.ifBlank {
        filePath.substringAfterLast('.', "")
    }.ifBlank {
        uri.substringBefore('?').substringAfterLast('.', "")
    }.lowercase(Locale.ROOT)
    return when (ext) {
        "flac" -> MimeTypes.AUDIO_FLAC
        "mp3" -> MimeTypes.AUDIO_MPEG
        "aac" -> MimeTypes.AUDIO_AAC
        "ogg", "oga" -> MimeTypes.AUDIO_OGG
        "opus" -> MimeTypes.AUDIO_OPUS
        "wav", "wave" -> MimeTypes.AUDIO_WAV
        "m4a", "mp4", "alac" -> MimeTypes.AUDIO_MP4
        "3gp" -> "audio/3gpp"
        "amr" -> "audio/amr"
        else -> null
    }
}

/**
 * Keeps only String, Int, Long, Double and Boolean values. Floats become Doubles, and null values
 * or any other type are dropped.
 */
internal fun Bundle.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    for (key in keySet()) {
        val value = get(key)
        when (value) {
            is String, is Int, is Long, is Double, is Boolean -> map[key] = value
            is Float -> map[key] = value.toDouble()
        }
    }
    return map
}
