package com.cydario.music.stubs

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for a device AudioTrack that plays in time: Robolectric's ShadowAudioTrack takes every
 * write at once and reports it played, so a player runs through its tracks as fast as it can
 * write. Here the head moves at the track's rate on the (paused) clock while playing, never past
 * what was written, and a write takes only what fits in the buffer. Registered by the tests whose
 * jobs hang on playback time (ServiceAudioChainTest, MainActivityTest).
 */
@Implements(AudioTrack::class)
class PacedAudioTrackShadow : AudioTrackParamsShadow() {
    @RealObject private lateinit var track: AudioTrack
    private var playedFrames = 0L
    private var playingSinceMs = -1L

    private fun headFrames(): Long {
        val now = SystemClock.uptimeMillis()
        if (playingSinceMs >= 0) {
            val written = super.getPlaybackHeadPosition().toLong()
            playedFrames = minOf(written, playedFrames + (now - playingSinceMs) * track.sampleRate / 1000)
            playingSinceMs = now
        }
        return playedFrames
    }

    private fun room(size: Int): Int {
        val frameSize = track.channelCount * if (track.audioFormat == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
        val free = (track.bufferSizeInFrames - (super.getPlaybackHeadPosition() - headFrames())) * frameSize
        return minOf(size, free.toInt().coerceAtLeast(0) / frameSize * frameSize)
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = headFrames().toInt()

    // A stopped track still plays out what it holds; a paused one holds still.
    @Implementation
    protected fun native_start() {
        headFrames()
        if (playingSinceMs < 0) playingSinceMs = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        headFrames()
        playingSinceMs = -1L
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedFrames = 0L
    }

    @Implementation
    override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean) =
        super.native_write_byte(audioData, offsetInBytes, room(sizeInBytes), format, isBlocking)

    @Implementation
    override fun native_write_native_bytes(audioData: ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, blocking: Boolean) =
        super.native_write_native_bytes(audioData, positionInBytes, room(sizeInBytes), format, blocking)
}
