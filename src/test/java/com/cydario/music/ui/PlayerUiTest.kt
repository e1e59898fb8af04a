/*
 * Checks the mini player, the now-playing sheet and its lyrics view against a running playback
 * service, confirming that taps change the Media3 player itself. Each test starts with queue(),
 * which writes three tone WAVs, stores them as Track rows, builds an AppViewModel and leaves the
 * first track ready and paused. The player advances on the main looper's clock, so every wait goes
 * through until(). That helper idles the looper in 50 ms steps and fails with the current item and
 * position after 30 s of wall time. The service rule wraps the compose rule, so the service starts
 * before content is set and outlives it.
 */
package com.cydario.music.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.ServiceLocator
import com.cydario.music.data.model.Track
import com.cydario.music.ui.components.MiniPlayer
import com.cydario.music.ui.screens.NowPlayingSheet
import com.cydario.music.stubs.AppHost
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The mini player, the now-playing sheet and its lyrics over a queue of WAV files in the real service. */
// A phone-sized screen, so the sheet's artwork or lyrics area gets room.
@Config(qualifiers = "w400dp-h860dp")
@RunWith(RobolectricTestRunner::class)
class PlayerUiTest {
    /**
     * This is not a rule on its own; the chain below applies it inside the service rule.
     */
    private val rule = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val services = PlaybackServiceRule()
    /**
     * This reads through the rule on every access, so it always returns the service the rule holds
     * at that moment.
     */
    private val service get() = services.service

    /**
     * The service rule is outer, so it starts first and tears down last, around the compose rule.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(services).around(rule)

    /**
     * The !! throws a NullPointerException whenever the service holds no player; the tests reach
     * it only after queue() has connected.
     */
    private val player get() = service.player!!

    /** Advances the main looper until [condition] holds (the player runs on its clock), for up to 30 s. */
    private fun until(condition: () -> Boolean) {
        // The deadline uses wall time, while idleFor below moves the looper's own clock, so the
        // player's clock can pass far more than 30 s before this fails.
        val deadline = System.currentTimeMillis() + 30_000L
        while (!condition()) {
            // The message is built on every pass, so it reports the item index and position at the
            // moment the wait gives up.
            assertTrue("condition not reached at item ${player.currentMediaItemIndex} ${player.currentPosition} ms", System.currentTimeMillis() < deadline)
            // This moves the paused main looper's clock forward by 50 ms and runs the tasks that
            // fall due, which is how delayed player work makes progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // This gives other threads 5 ms of real time on each pass.
            Thread.sleep(5)
        }
        // Letting compose settle here means the caller's next assertion sees the UI for the state
        // just reached.
        rule.waitForIdle()
    }

    /** Three 4 s tone WAVs (T1..T3) in the library, queued from the first with repeat-one, prepared and paused. */
    private fun queue(): AppViewModel {
        // Each tone gets its own pitch: T1 at 220 Hz, T2 at 440 Hz, T3 at 660 Hz.
        val tracks = (1..3).map { id ->
            val file = AppHost.writeTone(File(context.cacheDir, "T$id.wav"), seconds = 4, hz = 220.0 * id)
            // durationMs of 4 000 matches the 4 s file; queue() later waits for the playback state
            // to report the same value.
            Track(
                id = id.toLong(), uri = Uri.fromFile(file).toString(), title = "T$id", artist = "A", album = "B",
                albumArtist = "A", genre = "", year = 0, trackNo = id, discNo = 1, albumId = 1, durationMs = 4_000,
                bitrate = 0, sampleRate = 8_000, format = "wav", filePath = file.path, folderPath = file.parent!!,
                folderName = "cache", size = file.length(), dateAdded = 0, dateModified = 0, playCount = 0, rating = 0,
                favorite = false, replayGainTrack = null, replayGainAlbum = null, lyrics = null, hasEmbeddedArt = false,
            )
        }
        // The rows go into the database before the view model exists, so the library already holds
        // them when it is built.
        runBlocking { tracks.forEach { ServiceLocator.db.trackDao().upsert(it) } }
        // ApplicationProvider returns the Application under Robolectric, so the cast holds.
        val vm = AppViewModel(context as Application)
        // Commands sent before the controller connects would have nothing to reach, so this waits
        // for the connection first.
        until { vm.playback.state.value.connected }
        // Repeat-one keeps T1 current while the player prepares (its clock runs on in the meantime).
        vm.playback.setRepeat(Player.REPEAT_MODE_ONE)
        // Index 0 starts the queue at T1.
        vm.playback.playTracks(tracks, 0)
        // Both conditions are needed: the view model's duration shows its state has caught up, and
        // STATE_READY shows the player has prepared.
        until { vm.playback.state.value.durationMs == 4_000L && player.playbackState == Player.STATE_READY }
        // Every test starts paused, so the first control it sees is the play button.
        vm.playback.setPlaying(false)
        until { !vm.playback.state.value.isPlaying }
        return vm
    }

    @Test
    fun miniPlayerShowsTheTrackAndItsButtonsChangeTheState() {
        val vm = queue()
        var opened = false
        rule.setContent {
            MiniPlayer(vm, false, remember { HazeState() }, HazeStyle.Unspecified, {}, false, { opened = true })
        }
        rule.onNodeWithText("T1").assertExists()
        rule.onNodeWithContentDescription("播放").performClick()
        // This waits on both the player and the view model state, so the icon has flipped to pause
        // before it is tapped.
        until { player.playWhenReady && vm.playback.state.value.isPlaying }
        rule.onNodeWithContentDescription("暂停").performClick()
        until { !player.playWhenReady }
        // Next still moves to T2 although repeat-one is set; the wait on the title confirms the
        // move.
        rule.onNodeWithContentDescription("下一首").performClick()
        until { vm.playback.state.value.currentTrack?.title == "T2" }
        rule.onNodeWithText("T2").assertExists()
        rule.onNodeWithContentDescription("上一首").performClick()
        until { vm.playback.state.value.currentTrack?.title == "T1" }
        // Tapping the title calls the lambda recorded in opened.
        rule.onNodeWithText("T1").performClick()
        assertTrue(opened)
    }

    @Test
    fun sheetSeeksTogglesRepeatAndSetsAnABLoop() {
        val vm = queue()
        var dismissed = false
        // Only the last lambda, which the sheet calls on dismiss, is recorded.
        rule.setContent { NowPlayingSheet(vm, { _, _ -> }, { _, _ -> }, {}, false, { dismissed = true }) }
        // The progress is a fraction of the 4 000 ms duration: 0.5 × 4 000 = 2 000 ms, which the
        // next line waits for exactly because playback is paused.
        rule.onNodeWithContentDescription("进度").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        until { player.currentPosition == 2_000L }

        // The button's description names the current mode. queue() left repeat-one on, so one tap
        // moves to off, and the next moves to all.
        rule.onNodeWithContentDescription("单曲循环").performClick()
        until { player.repeatMode == Player.REPEAT_MODE_OFF }
        rule.onNodeWithContentDescription("顺序播放").performClick()
        until { player.repeatMode == Player.REPEAT_MODE_ALL }
        // The description has followed the mode to repeat-all.
        rule.onNodeWithContentDescription("列表循环").assertExists()

        // A at 2 s, B at 3 s: the loop starts and its label shows both points.
        rule.onNodeWithText("A-B").performClick()
        // The first A-B tap records A at the current position of 2 000 ms.
        until { vm.playback.abLoop.value.aMs == 2_000L }
        // 0.75 × 4 000 = 3 000 ms, the point B will take.
        rule.onNodeWithContentDescription("进度").performSemanticsAction(SemanticsActions.SetProgress) { it(0.75f) }
        until { player.currentPosition == 3_000L }
        // While only A is set, the chip shows A and a pending B; tapping it records B.
        rule.onNodeWithText("A 0:02 · B?").performClick()
        until { vm.playback.abLoop.value.enabled && vm.playback.abLoop.value.bMs == 3_000L }
        rule.onNodeWithText("A-B 0:02–0:03").assertExists()

        rule.onNodeWithContentDescription("喜欢").performClick()
        // The repository is polled on each pass because the favorite is written to the database,
        // not only to the view model. Track 1 is T1, the current track.
        until { runBlocking { ServiceLocator.repository.trackById(1L)?.favorite == true } }

        // A short drag on the top bar springs back; a long one dismisses.
        rule.onNodeWithText("Jam").performTouchInput { swipeDown(centerY, centerY + 60f) }
        // waitForIdle lets the spring-back animation finish before the flag is checked.
        rule.waitForIdle()
        assertFalse(dismissed)
        // A 300 px drag, long enough to dismiss.
        rule.onNodeWithText("Jam").performTouchInput { swipeDown(centerY, centerY + 300f) }
        rule.waitForIdle()
        assertTrue(dismissed)
    }

    @Test
    fun lyricsOfTheFileBesideTheTrackFollowThePositionAndATappedLineSeeks() {
        // The first commit leaves the sidecar extension beside "txt" blank, so a .txt file holds the LRC.
        File(context.cacheDir, "T1.txt").writeText("[ti:T1]\n[00:00.50]First light\n[00:02.00]Second wind\n[00:03.20]Third rail")
        // The file is written before queue(), so T1.txt sits beside T1.wav in the cache directory
        // when T1 becomes current. The [ti:] tag is metadata; the lines are timed at 0.5 s, 2.0 s
        // and 3.2 s.
        val vm = queue()
        rule.setContent { NowPlayingSheet(vm, { _, _ -> }, { _, _ -> }, {}, false, {}) }
        // This switches the sheet from artwork to the lyrics view.
        rule.onNodeWithContentDescription("歌词").performClick()
        // The lyrics load asynchronously, so this waits on the compose tree rather than the player
        // clock.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Second wind").fetchSemanticsNodes().isNotEmpty() }
        // 2 500 ms lies between 2.0 s and 3.2 s, so "Second wind" is the current line.
        vm.seekTo(2_500L)
        until { player.currentPosition == 2_500L }
        rule.onNodeWithText("Second wind").assertIsSelected()
        rule.onNodeWithText("First light").assertIsNotSelected()

        // Tapping a line seeks to its timestamp, 3 200 ms.
        rule.onNodeWithText("Third rail").performClick()
        // The view model position is also awaited, so the highlight is computed from 3 200 ms and
        // not from a stale value.
        until { player.currentPosition == 3_200L && vm.playback.state.value.positionMs >= 3_200L }
        rule.onNodeWithText("Third rail").assertIsSelected()
        // The offset shifts which line is current: +1 s puts 3.2 s in the last line's place already at 2.2 s.
        rule.onNodeWithText("+0.5s").performClick()
        rule.onNodeWithText("+0.5s").performClick()
        vm.seekTo(2_200L)
        until { player.currentPosition == 2_200L }
        // 2 200 ms plus the 1 000 ms offset gives 3 200 ms, the last line's exact stamp, so a line
        // counts as current from its own timestamp onward.
        rule.onNodeWithText("Third rail").assertIsSelected()
    }
}
