/*
 * Tests the player's lyrics panel and drawer, and the audio output and ReplayGain settings, in the
 * launched app. launch() places the songs, can add a lyrics file beside one of them, starts the
 * app and stores its view model. play() and openLyrics() then lead through the library and the
 * mini player to the player. Checks read the screen, the stored preferences, the repository and
 * the service's player.
 */
package com.cydario.music.ui

import android.app.Application
import android.os.Environment
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.common.TrackSelectionParameters.AudioOffloadPreferences
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.ServiceLocator
import com.cydario.music.playback.AudioOutputMode
import com.cydario.music.stubs.AppHost
import com.cydario.music.stubs.LyricsHosts
import com.cydario.music.stubs.PacedAudioTrackShadow
import com.cydario.music.util.Prefs
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** The player's lyrics panel and more drawer, and the audio output settings, in the launched app over songs that play in time, on a screen tall enough for the panel's header. */
@Config(shadows = [PacedAudioTrackShadow::class], qualifiers = "w400dp-h860dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
// By name, so the one test that searches the lyrics hosts runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class LyricsAndOutputTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each read goes to the service for the current test; it fails if no service is
     * running.
     */
    private val player get() = AppHost.service!!.get().player!!
    /**
     * Set only by launch(), so every test has to call launch() before play() or any check on the
     * view model.
     */
    private lateinit var vm: AppViewModel

    private fun until(what: String, condition: () -> Boolean) = AppHost.until(rule, what, condition)

    private fun waitFor(text: String, present: Boolean = true) = AppHost.waitFor(rule, text, present)

    @Before fun freshLocator() {
        AppHost.rebuildServices(app)
    }

    @After fun stopService() { AppHost.service?.destroy() }

    /**
     * first() throws when no track has the given title.
     */
    private fun track(title: String) = runBlocking { ServiceLocator.repository.observeAllTracks().first() }.first { it.title == title }

    /** Places the songs, with a `.txt` lyrics file beside [lyricsOf] when given, and launches the app. */
    private fun launch(lyricsOf: String? = null, lines: String = "") {
        AppHost.placeMusic(app)
        // The lyrics file "<title>.txt" is written into the Music folder before the app starts.
        lyricsOf?.let { File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "$it.txt").writeText(lines) }
        vm = AppHost.viewModel(AppHost.launch(rule))
        waitFor("Noon Tone")
    }

    /** Plays [title] from the library's song list until the service plays it. */
    private fun play(title: String) {
        rule.onAllNodesWithText("资料库").onLast().performClick()
        waitFor("排序")
        waitFor(title)
        // The library's row comes before the mini player's title.
        rule.onAllNodesWithText(title).onFirst().performClick()
        until("$title playing in the mini player") {
            // Two nodes with the title mean the mini player shows it as well as the list row.
            vm.playback.state.value.currentTrack?.title == title && rule.onAllNodesWithText(title).fetchSemanticsNodes().size >= 2
        }
    }

    /** Plays [title], opens the player from the mini player and shows its lyrics. */
    private fun openLyrics(title: String) {
        play(title)
        // The last match is the mini player's title, which opens the player.
        rule.onAllNodesWithText(title).onLast().performClick()
        waitFor("收起")
        rule.onNodeWithContentDescription("歌词").performClick()
        // The alternatives button ("其他版本") marks the lyrics panel as open.
        waitFor("其他版本")
    }

    /**
     * Scrolls the first match into view before tapping it, for rows further down the drawer.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    @Test
    fun skippingToATrackWithoutLyricsShowsNone() {
        // The lyrics file holds one line timed at 1 s.
        launch("Evening Tone", "[00:01.00]Evening sidecar line")
        openLyrics("Evening Tone")
        waitFor("Evening sidecar line")
        rule.onAllNodesWithContentDescription("下一首").onLast().performClick()
        // Passes once any other, non-null track is current.
        until("skipped") { vm.playback.state.value.currentTrack?.title.let { it != null && it != "Evening Tone" } }
        waitFor("暂无歌词")
        waitFor("Evening sidecar line", present = false)
    }

    @Test
    fun theDrawerAndThePanelShowAndWriteTheSameOffset() {
        launch()
        openLyrics("Noon Tone")
        rule.onNodeWithText("+0.5s").performClick()
        waitFor("偏移 +0.5s")
        rule.onNodeWithText("+0.5s").performClick()
        waitFor("偏移 +1.0s")
        rule.onNodeWithContentDescription("更多").performClick()
        waitFor("当前 +1.0 秒 · 点击调整")
        tap("歌词轴整体偏移")
        waitFor("+1.0 秒")
        // Moving 0.5 s earlier takes the offset from +1.0 s down to +0.5 s, which the panel must
        // then show too.
        rule.onNodeWithText("提前 0.5 秒").performClick()
        waitFor("+0.5 秒")
        rule.onNodeWithText("完成").performClick()
        waitFor("偏移 +0.5s")
        // The offset is stored per track id in milliseconds, so +0.5 s is 500.
        assertEquals(500, Prefs.lyricsOffsetMs(Prefs.get(app), track("Noon Tone").id))
    }

    @Test
    fun whenClosedTheAlternativesErrorGoes() {
        // The test's hosts are added to `failing`, so the search for alternatives ends in the
        // no-results message awaited below.
        val hosts = LyricsHosts().start().apply { failing += LyricsHosts.HOSTS }
        try {
            launch()
            openLyrics("Noon Tone")
            // The search runs for the track the lyrics controller has prepared; preparing it later would cancel the search.
            until("lyrics prepared for Noon Tone") { vm.onlineLyrics.state.value.trackId == track("Noon Tone").id }
            rule.onNodeWithText("其他版本").performClick()
            waitFor("没有找到其他可用的在线歌词")
            rule.onNodeWithText("关闭").performClick()
            waitFor("没有找到其他可用的在线歌词", present = false)
        } finally {
            hosts.stop()
        }
    }

    @Test
    fun afterDeletingTheLyricsFileTheReopenedPanelShowsNoLines() {
        launch("Noon Tone", "[00:01.00]Noon sidecar line")
        // The same path launch() wrote the lyrics to.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Noon Tone.txt")
        openLyrics("Noon Tone")
        waitFor("Noon sidecar line")
        rule.onNodeWithContentDescription("更多").performClick()
        tap("删除歌词文件")
        rule.onNodeWithText("删除").performClick()
        until("lyrics file deleted") { !file.exists() }
        // The dialog's question must be gone before the panel is toggled.
        waitFor("删除「Noon Tone」同目录下匹配的歌词文件？", present = false)
        // The panel is closed and opened again.
        rule.onNodeWithContentDescription("歌词").performClick()
        waitFor("其他版本", present = false)
        rule.onNodeWithContentDescription("歌词").performClick()
        waitFor("暂无歌词")
        waitFor("Noon sidecar line", present = false)
    }

    @Test
    fun theSettingsCurrentLineNamesAudioTrackWithItsRateWhileAutoPlays() {
        launch()
        play("Noon Tone")
        rule.onAllNodesWithText("设置").onLast().performClick()
        waitFor("音频输出")
        rule.onNodeWithText("音频输出").performClick()
        waitFor("当前：AudioTrack · PCM 流已建立 · 8.0 kHz")
    }

    @Test
    fun directModesPlayerIsBuiltWithOffloadEnabled() {
        Prefs.setAudioOutputMode(Prefs.get(app), AudioOutputMode.Direct)
        launch()
        // Checked right after the launch, before anything plays, on the player the service built.
        assertEquals(AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_ENABLED, player.trackSelectionParameters.audioOffloadPreferences.audioOffloadMode)
        // A format the device can't offload still plays.
        play("Noon Tone")
    }

    @Test
    fun switchingReplayGainToTrackLowersThePlayingTaggedTracksVolumeAtOnce() {
        launch()
        // The gain is written straight into the database, so only the setting changes during the
        // test.
        runBlocking { ServiceLocator.db.trackDao().setReplayGain(track("Noon Tone").id, -6.0) }
        play("Noon Tone")
        until("media item set") { player.currentMediaItem != null }
        // Before the mode is switched, the stored gain leaves the volume at 1.
        assertEquals(1f, player.volume)
        rule.onAllNodesWithText("设置").onLast().performClick()
        waitFor("重放增益 ReplayGain")
        rule.onNodeWithText("重放增益 ReplayGain").performClick()
        rule.onNodeWithText("曲目增益").performClick()
        // 0.501 matches 10^(-6/20) ≈ 0.5012, the linear factor for -6 dB, within 0.001.
        until("track gain applied") { abs(player.volume - 0.501f) < 0.001f }
    }
}
