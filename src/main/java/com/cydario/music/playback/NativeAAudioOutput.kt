/*
 * Wraps a native AAudio stream as a Media3 AudioOutput. The constructor opens the stream from the
 * output config through an opaque handle. It then reads back the sample rate, encoding, device and
 * exclusivity the stream actually got, and publishes them to AudioOutputRuntime. Playback calls
 * forward to native functions through that handle. After release the handle is zero, so play and
 * write fail through checkHandle while the other calls do nothing or return defaults. A failed
 * native write sets the class-wide runtimeDisabled flag, publishes a fallback status and throws
 * WriteException.
 */
package com.cydario.music.playback

import android.media.AudioDeviceInfo
import android.os.SystemClock
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioOutput
import androidx.media3.exoplayer.audio.AudioOutputProvider
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArraySet

@OptIn(UnstableApi::class)
internal class NativeAAudioOutput(
    config: AudioOutputProvider.OutputConfig,
    deviceId: Int,
    requestExclusive: Boolean,
) : AudioOutput {

    /**
     * Channel count is the number of set bits in the channel mask, floored at 1: a two-bit stereo
     * mask gives 2, and a zero mask gives 1. A zero handle means the open failed, and init checks
     * for it.
     */
    private var handle: Long = nativeOpen(
        sampleRate = config.sampleRate,
        channelCount = Integer.bitCount(config.channelMask).coerceAtLeast(1),
        encoding = config.encoding,
        deviceId = deviceId,
        requestExclusive = requestExclusive,
        bufferSizeBytes = config.bufferSize,
    )

    /**
     * Copy-on-write set: forEach walks a snapshot, so listeners added or removed from another
     * thread during notification do not disturb the iteration.
     */
    private val listeners = CopyOnWriteArraySet<AudioOutput.Listener>()
    /**
     * Values reported by the opened stream, which may differ from the requested config;
     * getSampleRate returns this one.
     */
    private val actualSampleRate: Int
    private val actualEncoding: Int
    private val actualDeviceId: Int
    private val actualExclusive: Boolean
    private var released = false
    private var playbackParameters: PlaybackParameters = PlaybackParameters.DEFAULT

    /**
     * Throwing here means no instance with a zero handle is ever returned, so the native getters
     * below always receive a live handle.
     */
    init {
        if (handle == 0L) {
            throw AudioOutputProvider.InitializationException()
        }
        actualSampleRate = nativeGetSampleRate(handle)
        actualEncoding = nativeGetEncoding(handle)
        actualDeviceId = nativeGetDeviceId(handle)
        actualExclusive = nativeIsExclusive(handle)
        AudioOutputRuntime.publish(
            AudioOutputRuntimeInfo(
                engine = "AAudio",
                detail = if (actualExclusive) "独占流已建立" else "独占不可用，使用 AAudio 共享流",
                exclusive = actualExclusive,
                sampleRate = actualSampleRate,
                encoding = actualEncoding,
                deviceId = actualDeviceId,
            )
        )
    }

    /**
     * Starts the stream first, then tells listeners that position is advancing, stamped with the
     * elapsedRealtime clock.
     */
    override fun play() {
        checkHandle()
        nativeStart(handle)
        val now = SystemClock.elapsedRealtime()
        listeners.forEach { it.onPositionAdvancing(now) }
    }

    /**
     * Unlike play and write, pause, flush, stop, setVolume and the position getters silently do
     * nothing on a released handle.
     */
    override fun pause() {
        if (handle != 0L) nativePause(handle)
    }

    /**
     * Writes from the buffer's current position and advances the position by the bytes accepted.
     * It returns true only when everything was consumed. For example, with 4096 bytes remaining
     * and 1024 written, the position moves by 1024 and the call returns false, leaving the rest
     * for the next call. An empty buffer returns true without a native call.
     */
    override fun write(
        buffer: ByteBuffer,
        encodedAccessUnitCount: Int,
        presentationTimeUs: Long,
    ): Boolean {
        checkHandle()
        val remaining = buffer.remaining()
        if (remaining <= 0) return true
        val written = nativeWrite(handle, buffer, buffer.position(), remaining)
        // A negative result is a native error code. runtimeDisabled is a companion field shared by
        // all instances, and nothing in this class clears it.
        if (written < 0) {
            runtimeDisabled = true
            AudioOutputRuntime.publish(
                AudioOutputRuntimeInfo(
                    engine = "AudioTrack 回退",
                    detail = "AAudio 写入失败，已停止重试原生流",
                    sampleRate = actualSampleRate,
                    encoding = actualEncoding,
                    deviceId = actualDeviceId,
                )
            )
            throw AudioOutput.WriteException(written, true)
        }
        buffer.position(buffer.position() + written)
        return written == remaining
    }

    override fun flush() {
        if (handle != 0L) nativeFlush(handle)
    }

    override fun stop() {
        if (handle != 0L) nativeStop(handle)
    }

    /**
     * Idempotent through the released flag. The handle is zeroed before the native release, so
     * later calls see zero instead of a freed handle. Listeners get onReleased once and are then
     * dropped.
     */
    override fun release() {
        if (released) return
        released = true
        val old = handle
        handle = 0
        if (old != 0L) nativeRelease(old)
        listeners.forEach { it.onReleased() }
        listeners.clear()
    }

    override fun isOffloadedPlayback(): Boolean = false

    override fun setPreferredDevice(preferredDevice: AudioDeviceInfo?) {
        // 原生流在打开时已按 deviceId 选定设备。
    }

    /**
     * Always 0; the stream is not tied to a platform audio session here.
     */
    override fun getAudioSessionId(): Int = 0

    override fun setAuxEffectSendLevel(sendLevel: Float) = Unit

    /**
     * Volume is clamped to 0..1, so 1.5 becomes 1.
     */
    override fun setVolume(volume: Float) {
        if (handle != 0L) nativeSetVolume(handle, volume.coerceIn(0f, 1f))
    }

    override fun getSampleRate(): Int = actualSampleRate

    override fun getBufferSizeInFrames(): Long =
        if (handle != 0L) nativeGetBufferSizeFrames(handle) else 0L

    /**
     * Position comes straight from the native stream; 0 once released.
     */
    override fun getPositionUs(): Long =
        if (handle != 0L) nativeGetPositionUs(handle) else 0L

    /**
     * The requested parameters are discarded, so getPlaybackParameters always returns DEFAULT.
     */
    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        // 原生流不改变样本内容，始终保持默认参数。
        this.playbackParameters = PlaybackParameters.DEFAULT
    }

    override fun getPlaybackParameters(): PlaybackParameters = playbackParameters

    override fun isStalled(): Boolean = false

    override fun addListener(listener: AudioOutput.Listener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: AudioOutput.Listener) {
        listeners.remove(listener)
    }

    override fun setOffloadDelayPadding(delayInFrames: Int, paddingInFrames: Int) = Unit

    override fun setOffloadEndOfStream() = Unit

    override fun attachAuxEffect(effectId: Int) = Unit

    /**
     * Throws IllegalStateException once release has zeroed the handle.
     */
    private fun checkHandle() {
        check(handle != 0L) { "AAudio output has been released" }
    }

    companion object {
        /**
         * Evaluated once when the companion initializes; a load failure is swallowed by
         * runCatching and only shows up as false.
         */
        val available: Boolean =
            runCatching { System.loadLibrary("cydario_aaudio") }.isSuccess

        /**
         * Set only by write in this class, readable from anywhere; volatile so other threads see
         * the change.
         */
        @Volatile
        var runtimeDisabled = false
            private set

        /**
         * Returns an opaque native handle, or 0 on failure as checked in init.
         */
        @JvmStatic private external fun nativeOpen(
            sampleRate: Int,
            channelCount: Int,
            encoding: Int,
            deviceId: Int,
            requestExclusive: Boolean,
            bufferSizeBytes: Int,
        ): Long
        @JvmStatic private external fun nativeStart(handle: Long): Int
        @JvmStatic private external fun nativePause(handle: Long): Int
        @JvmStatic private external fun nativeStop(handle: Long): Int
        @JvmStatic private external fun nativeFlush(handle: Long): Int
        /**
         * Returns the number of bytes accepted from offset onward, or a negative error code.
         */
        @JvmStatic private external fun nativeWrite(
            handle: Long,
            buffer: ByteBuffer,
            offset: Int,
            size: Int,
        ): Int
        @JvmStatic private external fun nativeSetVolume(handle: Long, volume: Float)
        @JvmStatic private external fun nativeGetPositionUs(handle: Long): Long
        @JvmStatic private external fun nativeGetBufferSizeFrames(handle: Long): Long
        @JvmStatic private external fun nativeGetSampleRate(handle: Long): Int
        @JvmStatic private external fun nativeGetEncoding(handle: Long): Int
        @JvmStatic private external fun nativeGetDeviceId(handle: Long): Int
        @JvmStatic private external fun nativeIsExclusive(handle: Long): Boolean
        @JvmStatic private external fun nativeRelease(handle: Long)
    }
}
