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
import com.cydario.music.util.PlayableItemJson
import com.cydario.music.util.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The audio chain as the real PlaybackService builds it, driven through a MediaController. */
@RunWith(RobolectricTestRunner::class)
class ServiceAudioChainTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val serviceController = Robolectric.buildService(PlaybackService::class.java)
    private lateinit var service: PlaybackService

    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue(what, System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(2)
        }
    }

    /** Starts the service with the given prefs and plays WAV files (tone amplitudes, seconds each) with these ReplayGain tags. */
    private fun play(amplitudes: List<Double>, seconds: List<Int>, gains: List<Double?> = amplitudes.map { null }) {
        service = serviceController.create().get()
        val name = ComponentName(app, PlaybackService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        val future = MediaController.Builder(app, SessionToken(app, name)).buildAsync()
        await("controller connects") { future.isDone }
        val items = amplitudes.mapIndexed { i, amplitude ->
            val wav = AudioChainTest.writeWav(File(app.cacheDir, "t$i.wav"), seconds[i], amplitude)
            AudioEffectsTest.track(id = i + 1L, uri = Uri.fromFile(wav).toString(), gainTrack = gains[i]).toPlayableItem()
        }
        val args = Bundle().apply { putString("tracks", PlayableItemJson.encode(items)); putInt("index", 0) }
        future.get().sendCustomCommand(SessionCommand(AppCommands.PLAY_QUEUE, Bundle.EMPTY), args)
        await("playing") { service.player!!.isPlaying }
    }

    @After
    fun tearDown() = serviceController.destroy().let { }

    @Test
    fun spectrumOfThePlayedPcmReachesTheVisualizer() {
        play(listOf(0.7), seconds = listOf(3))
        await("a loud frame") { ServiceLocator.visualizer.spectrum.value.max() > 0.2f }
        assertTrue(ServiceLocator.visualizer.hasData.value)
        assertTrue(ServiceLocator.audioEffects.state.value.sessionAttached)
    }

    @Test
    fun aaudioModeAndReplayGainApplyToThePlayer() {
        Prefs.setAudioOutputMode(Prefs.get(app), AudioOutputMode.AAudioExclusive)
        play(listOf(0.5), seconds = listOf(2), gains = listOf(-6.0))
        await("AAudio stream") { AudioOutputRuntime.info.value.engine == "AAudio" }
        // Exclusive output is bit-perfect: no gain.
        assertEquals(1f, service.player!!.volume)
    }

    @Test
    fun replayGainSetsThePlayerVolumePerMode() {
        Prefs.setReplayGainMode(Prefs.get(app), "track")
        play(listOf(0.5), seconds = listOf(2), gains = listOf(-6.0))
        assertEquals(0.501f, service.player!!.volume, 0.001f)
    }
}
