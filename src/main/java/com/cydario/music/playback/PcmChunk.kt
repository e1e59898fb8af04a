package com.cydario.music.playback

/**
 * A compact chunk handoff of PCM bytes with their timing.
 */
internal data class PcmChunk(
    val bytes: ByteArray,
    val generation: Long,
    val startFrame: Long,
    val frameCount: Long,
    val sampleRate: Int,
    /** Stream time, or [androidx.media3.common.C.TIME_UNSET] when unknown. */
    val presentationTimeUs: Long
)
