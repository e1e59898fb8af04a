/*
 * Tests the playback audio chain under Robolectric. It covers which engine
 * CydarioAudioOutputProvider picks for each AudioOutputMode, the spectrum tap in
 * SpectrumAudioOutputProvider, the Visualizer fallback for non-PCM output, and full ExoPlayer
 * playback through SpectrumRenderersFactory. The chosen engine is read back from the process-wide
 * AudioOutputRuntime.info. pcm16 builds interleaved 16-bit stereo sine samples, and writeWav wraps
 * them in a 44-byte WAV header for the file test. CaptureRangeVisualizer gives the Visualizer
 * shadow capture limits so that the fallback Visualizer can be created.
 */
package com.cydario.music.playback

import android.media.AudioFormat
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioOutputProvider
import androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider
import com.cydario.music.ServiceLocator
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowVisualizer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AudioChainTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Stereo 16-bit audio takes 4 bytes per frame, so RATE * 4 = 176,400 bytes holds one second.
     */
    private fun config(encoding: Int = C.ENCODING_PCM_16BIT) = AudioOutputProvider.OutputConfig.Builder()
        .setEncoding(encoding).setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
        .setBufferSize(RATE * 4).build()

    /** Feeds [seconds] of a 16-bit stereo tone (or silence) through the AAudio chain's spectrum output. */
    private fun spectrumOf(amplitude: Double): List<FloatArray> {
        val frames = CopyOnWriteArrayList<FloatArray>()
        val timeline = SpectrumTimeline()
        // The spectrum callback both feeds the timeline and records every frame for the
        // assertions.
        val provider = SpectrumAudioOutputProvider(
            CydarioAudioOutputProvider(context, AudioOutputMode.AAudioExclusive), SpectrumOutputClock(),
            { values, timeUs -> timeline.offer(values, timeUs); frames += values }, {}, { C.TIME_UNSET }
        )
        val output = provider.getAudioOutput(config())
        output.play()
        // RATE / 2 = 22,050 frames, which is half a second or 88,200 bytes.
        val pcm = pcm16(amplitude, RATE / 2)
        // A false from write means the output took no more data for now; the loop sleeps 5 ms and
        // retries until the buffer is drained.
        while (pcm.hasRemaining()) output.write(pcm, 1, 0L) || run { Thread.sleep(5); false }
        val deadline = System.currentTimeMillis() + 30_000
        // Waits for at least 8 spectrum frames, or 30 seconds, before checking.
        while (frames.size < 8 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue("position advances while playing", output.positionUs > 0)
        // The timeline must hold a sample for 100 ms, inside the half second that was written.
        assertTrue(timeline.sampleAt(100_000L) != null)
        output.release()
        return frames
    }

    @Test
    fun aaudioModeRunsThroughNativeOutputAndSpectrumTellsToneFromSilence() {
        val tone = spectrumOf(0.6)
        // Read after the tone run, so it describes the engine that this AAudioExclusive output
        // chose.
        val info = AudioOutputRuntime.info.value
        assertEquals("AAudio", info.engine)
        assertTrue(info.exclusive)
        assertEquals(RATE, info.sampleRate)
        val silence = spectrumOf(0.0)
        assertTrue(tone.maxOf { it.max() } > 0.2f)
        assertTrue(silence.all { frame -> frame.all { it < 0.01f } })
    }

    @Test
    fun refusedNativeStreamFallsBackToAudioTrack() {
        // AAudio takes PCM only; the AudioTrack fallback is allowed this encoding.
        ShadowAudioTrack.addAllowedNonPcmEncoding(C.ENCODING_AC3)
        // The native path takes PCM only, so an AC3 config must fall through to the AudioTrack
        // engine.
        val output = CydarioAudioOutputProvider(context, AudioOutputMode.UsbExclusive).getAudioOutput(config(C.ENCODING_AC3))
        assertTrue(output !is NativeAAudioOutput)
        assertEquals("AudioTrack 回退", AudioOutputRuntime.info.value.engine)
        output.release()
    }

    @Test
    @Config(shadows = [CaptureRangeVisualizer::class])
    fun outputWithoutPcmAttachesTheVisualizerFallbackToItsSession() {
        ShadowAudioTrack.addAllowedNonPcmEncoding(C.ENCODING_AC3)
        val output = SpectrumAudioOutputProvider(
            AudioTrackAudioOutputProvider.Builder(context).build(), SpectrumOutputClock(), { _, _ -> }, {}, { C.TIME_UNSET }
        ).getAudioOutput(config(C.ENCODING_AC3).buildUpon().setAudioSessionId(SESSION).build())
        val holder = ServiceLocator.visualizer
        assertEquals(SESSION, holder.currentSessionId())
        // The Visualizer is reached through reflection on the holder's private "visualizer" field.
        val visualizer = VisualizerHolder::class.java.getDeclaredField("visualizer").apply { isAccessible = true }.get(holder) as Visualizer
        shadowOf(visualizer).triggerDataCapture()
        assertTrue(holder.hasData.value)
        output.release()
        // Releasing the output clears hasData.
        assertTrue(!holder.hasData.value)
    }

    @Test
    fun everyOutputModePlaysAFileThroughItsProvider() {
        val wav = writeWav(File(context.cacheDir, "tone.wav"), seconds = 1)
        for (mode in AudioOutputMode.entries) {
            // Resets the runtime info so that the engine read below belongs to this mode alone.
            AudioOutputRuntime.publish(AudioOutputRuntimeInfo())
            val timeline = SpectrumTimeline()
            val clock = SpectrumOutputClock()
            val player = ExoPlayer.Builder(context, SpectrumRenderersFactory(context, mode, clock, timeline, null) {}).build()
            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(wav)))
            // Repeat mode keeps playback going for as long as the sampling loop waits.
            player.repeatMode = Player.REPEAT_MODE_ONE
            player.prepare()
            player.play()
            // Sampled as the service does: at the output clock's time, until a frame of the played PCM shows.
            var sampled: FloatArray? = null
            val deadline = System.currentTimeMillis() + 30_000
            while (sampled == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(2)
                // Uses the output clock's presentation time; while that is unset, it uses the
                // player position converted from ms to µs.
                sampled = timeline.sampleAt(clock.presentationTimeUs().takeIf { it != C.TIME_UNSET } ?: (player.currentPosition * 1_000))
            }
            assertTrue(mode.name + player.playerError?.stackTraceToString(), sampled != null)
            val engine = AudioOutputRuntime.info.value.engine
            // Modes that request native AAudio must report "AAudio", and all other modes must
            // report some other engine.
            if (mode.requestsNativeAAudio) assertEquals(mode.name, "AAudio", engine) else assertNotEquals(mode.name, "AAudio", engine)
            player.release()
        }
    }

    companion object {
        const val RATE = 44_100
        const val SESSION = 7

        fun pcm16(amplitude: Double, frames: Int, hz: Double = 440.0): ByteBuffer {
            val buffer = ByteBuffer.allocateDirect(frames * 4).order(ByteOrder.LITTLE_ENDIAN)
            repeat(frames) { i ->
                val s = (amplitude * 32767 * sin(2 * PI * hz * i / RATE)).toInt().toShort()
                // The same sample goes to the left and right channels.
                buffer.putShort(s).putShort(s)
            }
            // flip sets the limit to the bytes written and rewinds, so readers start at the first
            // frame.
            buffer.flip()
            return buffer
        }

        /** A 16-bit stereo PCM WAV of a 440 Hz tone. */
        fun writeWav(file: File, seconds: Int, amplitude: Double = 0.6): File {
            val data = pcm16(amplitude, RATE * seconds)
            // The RIFF size is 36 plus the data length, and the fmt chunk says 16 bytes, PCM
            // format 1, 2 channels, RATE, RATE * 4 bytes per second, block align 4 and 16 bits;
            // for 1 second the data is 176,400 bytes.
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + data.remaining()).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(2).putInt(RATE).putInt(RATE * 4).putShort(4).putShort(16)
                .put("data".toByteArray()).putInt(data.remaining())
            file.outputStream().use { out ->
                out.write(header.array())
                // The sample buffer is direct and has no accessible array, so its bytes are copied
                // out; the header is heap-allocated and can use array().
                out.write(ByteArray(data.remaining()).also { data.get(it) })
            }
            return file
        }
    }
}

/** Robolectric leaves Visualizer's static capture limits native (null); a device reports them. */
@Implements(Visualizer::class)
class CaptureRangeVisualizer : ShadowVisualizer() {
    companion object {
        /**
         * Reports capture sizes from 128 to 1024.
         */
        @JvmStatic @Implementation fun getCaptureSizeRange() = intArrayOf(128, 1024)
        /**
         * Visualizer gives capture rates in milliHertz, so 20,000 is 20 Hz.
         */
        @JvmStatic @Implementation fun getMaxCaptureRate() = 20_000
    }
}
