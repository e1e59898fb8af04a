/*
 * Synthesises kick-drum PCM at a known tempo and feeds it through PcmSpectrumAnalyzer into
 * AutoMixAnalyzer. It checks the detected BPM and the beat-matched plan that AutoMixPlanner builds
 * from two analyses. It also checks how AutoMixFeatureStore keeps features for each media item.
 * Each analysis feeds the whole buffer in one call and only then asks for the result.
 */
package com.cydario.music.playback

import androidx.media3.common.MediaItem
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AutoMixTest {
    /** Analyses [seconds] of 16-bit mono kick drums at [bpm] through the spectrum analyzer. */
    private fun analyse(bpm: Double, seconds: Int = 14): AutoMixAudioFeatures {
        val analyzer = AutoMixAnalyzer()
        val spectrum = PcmSpectrumAnalyzer(analyzer::offer).apply { configure(RATE, 1, android.media.AudioFormat.ENCODING_PCM_16BIT) }
        // At 120 BPM a beat is 44,100 × 60 / 120 = 22,050 samples. At 116 BPM the division
        // truncates to 22,810.
        val beat = (RATE * 60 / bpm).toInt()
        val pcm = ByteBuffer.allocate(RATE * seconds * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until RATE * seconds) {
            val t = i % beat
            // Each beat opens with a 100 ms (4,410-sample) 70 Hz burst at 0.8 amplitude that fades
            // linearly to zero. A faint 1 kHz tone at 0.01 runs under the whole buffer.
            val kick = if (t < RATE / 10) 0.8 * (1 - t / (RATE / 10.0)) * sin(2 * PI * 70 * t / RATE) else 0.0
            pcm.putShort((kick * 32767 + 0.01 * 32767 * sin(2 * PI * 1_000 * i / RATE)).toInt().toShort())
        }
        // flip sets the limit to the 14 × 44,100 × 2 = 1,234,800 bytes written and the position
        // back to 0, so feed reads them all.
        pcm.flip()
        spectrum.feed(pcm, 0L)
        return analyzer.analyze()
    }

    @Test
    fun twoTracksAreAnalysedAndPlannedBeatMatched() {
        val outgoing = analyse(120.0)
        val incoming = analyse(116.0)
        assertEquals(120f, outgoing.bpm!!, 3f)
        assertEquals(116f, incoming.bpm!!, 3f)
        val plan = AutoMixPlanner.plan(outgoing, incoming)
        assertTrue(plan.beatMatched)
        // For these tempos the ratio is about 120 / 116 ≈ 1.034. As an example for the overlap
        // check below, a 500,000 µs interval times 16 beats gives 8,000 ms.
        assertEquals(outgoing.bpm!! / incoming.bpm!!, plan.incomingTempoRatio, 0.001f)
        // The overlap is a whole number of outgoing beats.
        assertTrue(listOf(8, 12, 16, 20).any { plan.beatIntervalUs!! * it / 1_000 == plan.overlapMs })
    }

    @Test
    fun featuresAreStoredPerItemAndWeakerAnalysesKeepTheStrongerRhythm() {
        val store = AutoMixFeatureStore(ApplicationProvider.getApplicationContext())
        val item = MediaItem.Builder().setMediaId("9").build()
        val strong = analyse(120.0)
        store.write(item, strong)
        // The second write drops the rhythm and lowers confidence to 0.1. The read must still
        // return the first analysis's BPM and confidence.
        store.write(item, strong.copy(bpm = null, beatIntervalUs = null, confidence = 0.1f))
        val read = store.read(item)
        assertNotNull(read)
        assertEquals(strong.bpm, read!!.bpm)
        assertEquals(strong.confidence, read.confidence)
    }

    private companion object {
        const val RATE = 44_100
    }
}
