/*
 * Immutable snapshot of the output backend; the defaults describe AudioTrack before playback
 * starts.
 */
package com.cydario.music.playback

internal data class AudioOutputRuntimeInfo(
    val engine: String = "AudioTrack",
    val detail: String = "等待播放",
    val exclusive: Boolean = false,
    val sampleRate: Int = 0,
    val encoding: Int = android.media.AudioFormat.ENCODING_INVALID,
    val deviceId: Int = 0,
)
