/*
 * Starts the real PlaybackService, connects a MediaController, and queues generated WAV files
 * through the PLAY_QUEUE custom command. It then checks what the running audio chain exposes: the
 * visualizer spectrum, the effects session, AAudio output, the AutoMix hand-off and ReplayGain
 * volume. Audio output goes through PacedAudioTrackShadow, which Config installs. Each test writes
 * its prefs before calling play, which is where the service is created.
 */
package com.cydario.music.playback

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.ServiceLocator
import com.cydario.music.data.model.toPlayableItem
import com.cydario.music.stubs.PacedAudioTrackShadow
import com.cydario.music.util.PlayableItemJson
import com.cydario.music.util.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** The audio chain as the real PlaybackService builds it, driven through a MediaController, its output played in time. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrackShadow::class])
class ServiceAudioChainTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Built once per test instance. tearDown destroys whatever play created.
     */
    private val serviceController = Robolectric.buildService(PlaybackService::class.java)
    private lateinit var service: PlaybackService

    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 120_000
        while (!condition()) {
            assertTrue(what, System.currentTimeMillis() < deadline)
            // 16 ms looper steps with short real sleeps let work on other threads progress. The
            // deadline gives up after two minutes of wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(2)
        }
    }

    /** Starts the service with the given prefs and plays WAV files (tone amplitudes, seconds each) with these ReplayGain tags. */
    private fun play(amplitudes: List<Double>, seconds: List<Int>, gains: List<Double?> = amplitudes.map { null }) {
        service = serviceController.create().get()
        val name = ComponentName(app, PlaybackService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        // buildAsync returns a future that completes as the main looper runs, hence the await.
        val future = MediaController.Builder(app, SessionToken(app, name)).buildAsync()
        await("controller connects") { future.isDone }
        val items = amplitudes.mapIndexed { i, amplitude ->
            val wav = AudioChainTest.writeWav(File(app.cacheDir, "t$i.wav"), seconds[i], amplitude)
            AudioEffectsTest.track(id = i + 1L, uri = Uri.fromFile(wav).toString(), gainTrack = gains[i]).toPlayableItem()
        }
        // The items travel as JSON with start index 0 in the args bundle. The SessionCommand
        // itself carries an empty bundle.
        val args = Bundle().apply { putString("tracks", PlayableItemJson.encode(items)); putInt("index", 0) }
        future.get().sendCustomCommand(SessionCommand(AppCommands.PLAY_QUEUE, Bundle.EMPTY), args)
        await("playing") { service.player!!.isPlaying }
    }

    @After
    fun tearDown() = serviceController.destroy().let { }

    @Test
    fun spectrumOfThePlayedPcmReachesTheVisualizer() {
        play(listOf(0.7), seconds = listOf(3))
        // The 0.7 tone must lift some spectrum bin above 0.2.
        await("a loud frame") { ServiceLocator.visualizer.spectrum.value.max() > 0.2f }
        assertTrue(ServiceLocator.visualizer.hasData.value)
        assertTrue(ServiceLocator.audioEffects.state.value.sessionAttached)
    }

    @Test
    fun aaudioModeAndReplayGainApplyToThePlayer() {
        Prefs.setAudioOutputMode(Prefs.get(app), AudioOutputMode.AAudioExclusive)
        // The track carries a -6 dB tag, yet the volume is expected to stay 1 in this mode.
        play(listOf(0.5), seconds = listOf(2), gains = listOf(-6.0))
        await("AAudio stream") { AudioOutputRuntime.info.value.engine == "AAudio" }
        // Exclusive output is bit-perfect: no gain.
        assertEquals(1f, service.player!!.volume)
    }

    @Test
    fun autoMixAnalysesTheNextTrackAndHandsOverToIt() {
        Prefs.setAutoMixEnabled(Prefs.get(app), true)
        // The first track is in the preload window from its start, and the next one's probe (5.5 s at
        // most) ends before the planned overlap and its lead are due.
        play(listOf(0.6, 0.3), seconds = listOf(16, 10))
        // With 16 s and 10 s files at amplitudes 0.6 and 0.3, this waits for the hand-off to
        // start.
        await("the plan begins its hand-off") { AutoMixRuntime.state.value.active }
        val player = service.player!!
        // By the time the hand-off is active, features for item 1 must already be stored.
        assertNotNull(service.autoMixFeatureStore.read(player.getMediaItemAt(1)))
        // Passes once index 1 plays and the runtime no longer reports an active hand-off.
        await("the next track takes over") { player.currentMediaItemIndex == 1 && !AutoMixRuntime.state.value.active }
    }

    @Test
    fun replayGainSetsThePlayerVolumePerMode() {
        Prefs.setReplayGainMode(Prefs.get(app), "track")
        play(listOf(0.5), seconds = listOf(2), gains = listOf(-6.0))
        // -6 dB in track mode is 10^(-6/20) ≈ 0.501, the same value replayGainVolume gives in
        // AudioEffectsTest.
        assertEquals(0.501f, service.player!!.volume, 0.001f)
    }
}
