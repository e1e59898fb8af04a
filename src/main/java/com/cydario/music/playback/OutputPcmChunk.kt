/*
 * One PCM block queued for spectrum analysis, tagged with generation and order.
 */
package com.cydario.music.playback

internal data class OutputPcmChunk(
    val bytes: ByteArray,
    val presentationTimeUs: Long,
    val frameCount: Long,
    val generation: Long,
    val sequence: Long,
)
