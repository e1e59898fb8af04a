/*
 * Runs PlaybackService under Robolectric with short generated WAV files and drives it through
 * PlaybackController. It checks transport, shuffle and repeat, queue edits, the A-B loop, the
 * sleep timer, favourites, and queue restore after a restart. setUp writes three sine WAVs to the
 * cache dir, stores them as tracks in the app database, then starts the service and connects a
 * controller through the session. Every wait goes through until, which advances the main looper so
 * posted work runs. Assertions read either the controller's state or the service's player
 * directly. A test that restarts the service calls tearDown before start, so the old controller
 * and service are gone first.
 */
package com.cydario.music.playback

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.ServiceLocator
import com.cydario.music.data.model.Track
import com.cydario.music.util.Prefs
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The real service under Robolectric, driven by PlaybackController through its media session. */
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var service: ServiceController<PlaybackService>
    private lateinit var playback: PlaybackController
    private lateinit var tracks: List<Track>

    @Before
    fun setUp() {
        // Track n lasts 1 + n seconds at 220 × n Hz. Ids 1, 2 and 3 are therefore 2, 3 and 4 s
        // long, at 220, 440 and 660 Hz.
        tracks = (1..3).map { track(it.toLong(), wav("t$it.wav", 1.0 + it, 220.0 * it)) }
        // The tracks are stored before the service starts, so lookups by id, such as the favourite
        // check, find them.
        runBlocking { tracks.forEach { ServiceLocator.db.trackDao().upsert(it) } }
        start()
    }

    /** Starts the service and connects a new controller to it through its session token. */
    private fun start() {
        service = Robolectric.buildService(PlaybackService::class.java).create()
        // onBind with the session-service action returns the binder a controller receives.
        // Registering it for the service's component name routes the controller's bind to this
        // instance.
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        playback = PlaybackController(app)
        // connect suspends, so it runs in a Main coroutine, and until drives the looper until the
        // state reports connected.
        CoroutineScope(Dispatchers.Main).launch { playback.connect() }
        until { playback.state.value.connected }
    }

    @After
    fun tearDown() {
        playback.disconnect()
        service.destroy()
    }

    /** Idles the main looper until [condition] holds, for up to 30 s of real time (loaded machines). */
    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000L
        while (!condition()) {
            // On timeout the failure message carries the controller's last state.
            assertTrue("condition not reached: ${playback.state.value}", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The short real sleep lets work on other threads progress between looper steps.
            Thread.sleep(5)
        }
    }

    /**
     * Throws if the service has no player.
     */
    private val player get() = service.get().player!!

    /** Seeks and waits until the controller, which the A-B points read, reports the position. */
    private fun seek(ms: Long) {
        playback.seekTo(ms)
        until { player.currentPosition == ms }
        // The extra second of looper time runs after the player already holds ms. The player is
        // paused at that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Keys compare as local:<track id>, e.g. local:2 for the second track.
     */
    private fun key() = playback.state.value.currentMediaKey

    @Test
    fun playsSkipsShufflesRepeatsAndEditsTheQueue() {
        // Repeat-one keeps the current item while it plays, so the skips below are the only moves.
        playback.setRepeat(Player.REPEAT_MODE_ONE)
        // Index 1 starts on track 2. The wait also requires the controller's queue to hold all 3
        // items before the skips.
        playback.playTracks(tracks, 1)
        until { key() == "local:2" && playback.state.value.queue.size == 3 }
        playback.next()
        until { key() == "local:3" }
        playback.previous()
        until { key() == "local:2" }
        playback.setPlaying(false)

        playback.setShuffle(true)
        playback.setRepeat(Player.REPEAT_MODE_ALL)
        until { player.shuffleModeEnabled && player.repeatMode == Player.REPEAT_MODE_ALL }
        assertTrue(Prefs.shuffleEnabled(Prefs.get(app)))
        playback.setShuffle(false)
        until { !player.shuffleModeEnabled }

        // The added track lands right after the current item at index 1, giving 1, 2, 4, 3.
        playback.addToQueue(track(4, wav("t4.wav", 1.0, 880.0)))
        until { player.mediaItemCount == 4 }
        assertEquals("local:4", player.getMediaItemAt(2).mediaId)
        // Moving index 2 to 0 gives 4, 1, 2, 3. Removing id 1 then leaves 4, 2, 3.
        playback.moveQueueItem(2, 0)
        until { player.getMediaItemAt(0).mediaId == "local:4" }
        playback.removeFromQueue(1L)
        until { player.mediaItemCount == 3 }
        // The controller's queue can lag the player's item count, so it gets its own wait.
        until { playback.state.value.queue.map { it.id } == listOf(4L, 2L, 3L) }
    }

    @Test
    fun abLoopHoldsPlaybackBetweenAAndBAndSleepTimerPauses() {
        // Index 2 plays track 3, the 4 s file.
        playback.playTracks(tracks, 2)
        // Seeking needs the prepared (seekable) item.
        until { key() == "local:3" && playback.state.value.durationMs == 4_000L }
        playback.setPlaying(false)
        // The first abLoopAction marks A at 500 ms, and the second marks B at 1,500 ms.
        seek(500L)
        playback.abLoopAction()
        seek(1_500L)
        playback.abLoopAction()
        assertTrue(playback.abLoop.value.enabled && playback.abLoop.value.bMs == 1_500L)
        playback.seekTo(0L)
        playback.setPlaying(true)
        // 20 s of looper time is five times the track's length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        // Without the loop the 4 s track would have ended; with it playback keeps going back to A.
        assertTrue(player.playWhenReady && player.playbackState != Player.STATE_ENDED)

        // The checks below expect playback to continue after 30 s and to stop by 60 s.
        playback.sleepTimer(1, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(player.playWhenReady)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // until is used here because the pause may need further looper time after the timer fires.
        until { !player.playWhenReady }
    }

    @Test
    fun favoriteReachesTheDatabaseAndTheQueueComesBackAfterRestart() {
        playback.setRepeat(Player.REPEAT_MODE_ONE)
        playback.playTracks(tracks, 1)
        until { key() == "local:2" }
        playback.setFavorite(true)
        until { runBlocking { ServiceLocator.repository.trackById(2L)?.favorite == true } }

        // The queue is saved before tearDown so that the restarted service has it to restore.
        playback.saveQueueNow()
        tearDown()
        start()
        until { player.mediaItemCount == 3 }
        // The restored queue keeps index 1 (track 2) and comes back paused.
        assertEquals(1, player.currentMediaItemIndex)
        assertFalse(player.playWhenReady)
        until { playback.state.value.queue.map { it.id } == listOf(1L, 2L, 3L) }
    }

    private fun wav(name: String, seconds: Double, hz: Double): File {
        val rate = 8_000
        val frames = (rate * seconds).toInt()
        val buffer = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The 44-byte header holds the RIFF size (36 plus the data bytes) and a 16-byte PCM fmt
        // chunk for mono 8 kHz 16-bit audio (byte rate 16,000, block align 2). The data chunk's
        // size follows.
        buffer.put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(frames * 2)
        // Samples peak at 8,000 out of 32,767.
        repeat(frames) { buffer.putShort((sin(2 * PI * hz * it / rate) * 8_000).toInt().toShort()) }
        return File(app.cacheDir, name).apply { writeBytes(buffer.array()) }
    }

    /**
     * durationMs is 0 here. The 4,000 ms wait above relies on the length the player reads from the
     * file.
     */
    private fun track(id: Long, file: File) = Track(
        id = id, uri = Uri.fromFile(file).toString(), title = "T$id", artist = "A", album = "B", albumArtist = "A",
        genre = "", year = 0, trackNo = id.toInt(), discNo = 1, albumId = 1, durationMs = 0, bitrate = 0,
        sampleRate = 8_000, format = "wav", filePath = file.path, folderPath = file.parent!!, folderName = "cache",
        size = file.length(), dateAdded = 0, dateModified = 0, playCount = 0, rating = 0, favorite = false,
        replayGainTrack = null, replayGainAlbum = null, lyrics = null, hasEmbeddedArt = false
    )
}
