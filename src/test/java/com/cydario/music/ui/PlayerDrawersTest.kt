/*
 * Hosts single player screens (the queue drawer, the equalizer, the more drawer and the
 * add-to-playlist dialog) in a compose rule. Each runs over an AppViewModel built on the
 * application, while PlaybackServiceRule runs the real playback service underneath. The three
 * tracks are WAV files of silence, upserted into the database on first use. playQueue plays them
 * and waits until both the view model and the service's player agree. until idles the main looper
 * on every poll, so work posted there runs. Assertions read view-model state, the repository,
 * files or the service.
 */
package com.cydario.music.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.ServiceLocator
import com.cydario.music.playback.AudioEffects
import com.cydario.music.playback.AudioEffectsTest
import com.cydario.music.ui.components.AddToPlaylistDialog
import com.cydario.music.ui.screens.EqualizerScreen
import com.cydario.music.ui.screens.PlayerMoreDrawer
import com.cydario.music.ui.screens.QueueDrawer
import com.cydario.music.stubs.AppHost
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The player's drawers over the real playback service, with a queue of small WAV files. */
@RunWith(RobolectricTestRunner::class)
class PlayerDrawersTest {
    private val rule = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val services = PlaybackServiceRule()
    private val service get() = services.service

    /**
     * services is the outer rule, so the locator is rebuilt and the service bound before the
     * compose rule starts, and the service is destroyed only after the compose rule ends.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(services).around(rule)

    /** Five minutes of 8 kHz mono silence (longer than a test on a loaded machine, so the current track stays). */
    private fun wav(name: String) = AppHost.writeTone(File(context.cacheDir, name), seconds = 300, hz = 0.0)

    /** Song1..Song3 as library tracks of small WAV files. */
    private val tracks by lazy {
        (1L..3L).map { id ->
            val file = wav("song$id.wav")
            // AudioEffectsTest.track builds the base track, and copy sets the title Song1 to Song3
            // and the file and folder paths in cacheDir.
            AudioEffectsTest.track(id, Uri.fromFile(file).toString())
                .copy(title = "Song$id", filePath = file.path, folderPath = file.parent!!)
        }.also { runBlocking { it.forEach { t -> ServiceLocator.db.trackDao().upsert(t) } } }
    }

    /** Plays Song1..Song3 from Song1 through the view model's controller (the content idles the looper). */
    private fun playQueue(vm: AppViewModel) {
        // Waits for the view model's connection to the service before sending the queue.
        until { vm.playback.state.value.connected }
        vm.playback.playTracks(tracks, 0)
        // The view model's queue is checked first, then the player's own item count.
        awaitQueue(vm, "Song1", "Song2", "Song3")
        // The queue edits below address the service's items, so they must be there first.
        until { service.player?.mediaItemCount == 3 && vm.playback.state.value.currentIndex == 0 }
    }

    /** Waits up to 30 s, running what was posted to the main looper (Dispatchers.Main, the service). */
    private fun until(condition: () -> Boolean) = rule.waitUntil(30_000) {
        // Idles before the check, so a change made by posted work is seen in the same poll.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * On timeout, rethrows as an AssertionError that names the queue titles then held, with the
     * wait's error as its cause.
     */
    private fun awaitQueue(vm: AppViewModel, vararg titles: String) = try { until {
        vm.playback.state.value.queue.map { it.title } == titles.toList()
    } } catch (e: Throwable) { throw AssertionError("queue " + vm.playback.state.value.queue.map { it.title }, e) }

    @Test
    fun queueDrawerPlaysNextReordersAndRemoves() {
        // Built directly on the application rather than through an activity; the service rule has
        // already set up the binding it connects through.
        val vm = AppViewModel(context as Application)
        val visible = mutableStateOf(true)
        rule.setContent { QueueDrawer(vm, Color.DarkGray, visible) }
        playQueue(vm)
        // Index 2 is the third row's 下一首播放, Song3's button. Moving it after the current Song1
        // gives Song1, Song3, Song2.
        rule.onAllNodesWithContentDescription("下一首播放")[2].performClick()
        awaitQueue(vm, "Song1", "Song3", "Song2")
        // The first row's handle (merged into its clickable row unless asked for alone), dragged
        // a little over two rows down.
        rule.onAllNodesWithContentDescription("拖动排序", useUnmergedTree = true)[0].performTouchInput {
            // One row counts as 64 dp. Twenty-two moves of a tenth of a row drag 2.2 rows, which
            // carries Song1 past Song3 and Song2 to the end.
            val row = 64.dp.toPx()
            down(center)
            repeat(22) { moveBy(Offset(0f, row / 10)) }
            up()
        }
        awaitQueue(vm, "Song3", "Song2", "Song1")
        // A left swipe on the Song2 row removes it from the queue.
        rule.onNodeWithText("Song2").performTouchInput { swipeLeft() }
        awaitQueue(vm, "Song3", "Song1")
    }

    @Test
    fun equalizerChangesABandAndAPreset() {
        val vm = AppViewModel(context as Application)
        val eq = vm.audioEffects.state
        rule.setContent { EqualizerScreen(vm, onBack = {}) }
        // Asserted before any change, so the band and preset checks below act on an attached
        // equalizer.
        assertTrue(eq.value.sessionAttached)
        // SetProgress on the 230 Hz slider sets 600, which the state holds as bandLevels[1], the
        // second band.
        rule.onNodeWithContentDescription("230 Hz").performSemanticsAction(SemanticsActions.SetProgress) { it(600f) }
        rule.waitForIdle()
        assertEquals(600, eq.value.bandLevels[1])
        // Moving a band by hand switches the preset to CUSTOM_PRESET.
        assertEquals(AudioEffects.CUSTOM_PRESET, eq.value.presetName)
        rule.onNodeWithText(AudioEffects.FLAT_PRESET).performClick()
        rule.waitForIdle()
        assertEquals(AudioEffects.FLAT_PRESET, eq.value.presetName)
        // FLAT_PRESET sets every band to 0 and leaves the equalizer enabled.
        assertTrue(eq.value.bandLevels.all { it == 0 } && eq.value.enabled)
        // The band drag was saved as the custom preset once it ended.
        rule.onNodeWithText(AudioEffects.CUSTOM_PRESET).performClick()
        rule.waitForIdle()
        // Choosing CUSTOM_PRESET again brings back the 600 set on the second band.
        assertEquals(600, eq.value.bandLevels[1])
    }

    /** The more drawer over Song1 playing, with the add-to-playlist dialog hosted as AppRoot hosts it. */
    private fun openMoreDrawer(): AppViewModel {
        val vm = AppViewModel(context as Application)
        val visible = mutableStateOf(true)
        rule.setContent {
            PlayerMoreDrawer(vm, Color.DarkGray, visible) {}
            // The dialog shows while trackToAddToPlaylist holds a track; dismissAddToPlaylist
            // clears it, which closes the dialog.
            vm.trackToAddToPlaylist.collectAsState().value?.let { AddToPlaylistDialog(vm, it) { vm.dismissAddToPlaylist() } }
        }
        playQueue(vm)
        return vm
    }

    /**
     * A drawer row may lie below the visible part, so each one is scrolled to before the click.
     */
    private fun tapRow(title: String) = rule.onNodeWithText(title).performScrollTo().performClick()

    @Test
    fun moreDrawerAddsTheTrackToAPlaylist() {
        // The local playlist exists before the drawer opens, so the dialog lists Mix.
        val id = runBlocking { ServiceLocator.repository.createPlaylist("Mix") }
        val vm = openMoreDrawer()
        tapRow("添加到播放列表")
        rule.onNodeWithText("Mix").performClick()
        // Song1 is the track playing when the drawer opens, so it is the one added to Mix.
        until { runBlocking { vm.repo.playlistTracks(id) }.map { it.title } == listOf("Song1") }
    }

    @Test
    fun moreDrawerSetsTheSleepTimer() {
        openMoreDrawer()
        tapRow("睡眠定时")
        rule.onNodeWithText("当前歌曲结束后停止").performClick()
        // The service's own flag is checked, so the choice must reach the playback service, not
        // just the screen.
        until { service.sleepAtEndOfTrack }
    }

    @Test
    fun moreDrawerDeletesTheLyricsFile() {
        // song1.lrc is written into cacheDir, the folder of the playing Song1's file.
        val lrc = File(context.cacheDir, "song1.lrc").apply { writeText("[00:00.00]la") }
        openMoreDrawer()
        tapRow("删除歌词文件")
        // Deletion waits for the 删除 confirmation; the file is gone only after this click.
        rule.onNodeWithText("删除").performClick()
        until { !lrc.exists() }
    }

    @Test
    fun addToPlaylistDialogRefusesABlankNameAndCreatesANamedOne() {
        val vm = AppViewModel(context as Application)
        // The dialog is hosted alone for tracks[1], which is Song2. tracks is lazy, so this first
        // read also writes the files and database rows.
        rule.setContent { AddToPlaylistDialog(vm, tracks[1]) {} }
        // Three spaces make a blank name, which leaves 新建并添加 disabled.
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNodeWithText("新建并添加").assertIsNotEnabled()
        // Replacement rather than input, so the blank text is cleared instead of appended to.
        rule.onNode(hasSetTextAction()).performTextReplacement("Road Mix")
        rule.onNodeWithText("新建并添加").performClick()
        until {
            runBlocking {
                // The first emission of observePlaylists is searched for the new playlist, which
                // must exist and hold just Song2.
                val playlist = vm.repo.observePlaylists().first().firstOrNull { it.name == "Road Mix" }
                playlist != null && vm.repo.playlistTracks(playlist.id).map { it.title } == listOf("Song2")
            }
        }
    }
}
