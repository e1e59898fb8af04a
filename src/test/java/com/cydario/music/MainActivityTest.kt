package com.cydario.music

import android.app.Application
import android.net.Uri
import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.stubs.AppHost
import com.cydario.music.ui.AppViewModel
import com.cydario.music.util.LauncherIconManager
import com.cydario.music.util.LauncherIconStyle
import com.cydario.music.util.Prefs
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.cydario.music.stubs.PacedAudioTrackShadow
import org.robolectric.Shadows.shadowOf

// The songs play in time, as on a device, so the one a test plays is still playing when it looks.
@Config(shadows = [PacedAudioTrackShadow::class])
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun waitFor(text: String, present: Boolean = true) = rule.waitUntil("$text shown: $present", 30_000) {
        rule.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty() == present
    }

    @After fun stopService() { AppHost.service?.destroy() }

    private fun vm(scenario: ActivityScenario<MainActivity>): AppViewModel {
        lateinit var vm: AppViewModel
        scenario.onActivity { vm = ViewModelProvider(it, AppViewModel.Factory)[AppViewModel::class.java] }
        return vm
    }

    /** Opens a page with a tap and leaves it with its back arrow or, when asked, the system's Back. */
    private fun openAndGoBack(text: String, systemBack: ActivityScenario<MainActivity>? = null) {
        rule.onAllNodesWithText(text).onFirst().performClick()
        waitFor("返回")
        if (systemBack == null) rule.onNodeWithContentDescription("返回").performClick()
        else systemBack.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("返回", present = false)
    }

    private fun colorOf(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.color
    }

    /** Plays [title] from the library's song list (play history may show it on Home too). */
    private fun playFromLibrary(title: String) {
        rule.onAllNodesWithText("资料库").onLast().performClick()
        waitFor("排序")
        waitFor(title)
        rule.onNodeWithText(title).performClick()
    }

    private fun tracks() = runBlocking { ServiceLocator.repository.observeAllTracks().first() }

    @Test
    fun theLauncherStartsTheAppWhoseGrantScansAndWhoseTabsAndPlayerOpen() {
        AppHost.placeMusic(app)
        val scenario = AppHost.launch(rule)
        // Allowing the permission started the first scan: Home's smart rows list the placed songs.
        waitFor("Noon Tone")
        for ((tab, shown) in listOf("资料库" to "歌曲", "播放列表" to "新建播放列表", "设置" to "音频输出", "主页" to "Morning Tone")) {
            rule.onAllNodesWithText(tab).onLast().performClick()
            waitFor(shown)
        }
        playFromLibrary("Evening Tone")
        // The mini player shows the playing song; a tap on it opens the player.
        val vm = vm(scenario)
        rule.waitUntil(60_000) {
            vm.playback.state.value.currentTrack?.title == "Evening Tone" &&
                rule.onAllNodesWithText("Evening Tone").fetchSemanticsNodes().size >= 2
        }
        rule.onAllNodesWithText("Evening Tone").onLast().performClick()
        waitFor("收起")
        rule.onNodeWithContentDescription("收起").performClick()
        waitFor("收起", present = false)
    }

    @Test
    fun theDeleteFileDialogCancelsOrDeletesThroughTheSystemsRequest() {
        AppHost.placeMusic(app)
        val scenario = AppHost.launch(rule)
        rule.waitUntil(30_000) { tracks().size == 3 }
        val vm = vm(scenario)
        val track = tracks().first { it.title == "Noon Tone" }

        vm.requestDeleteFile(track)
        rule.onNodeWithText("取消").performClick()
        waitFor("删除歌曲文件", present = false)
        assertTrue(File(track.filePath).exists())

        // The app asks the system, which answers for the user: first a refusal, which keeps the
        // file and the dialog, then an approval, after which the system has deleted the file.
        vm.requestDeleteFile(track)
        for (approved in listOf(false, true)) {
            rule.onNodeWithText("删除").performClick()
            rule.waitForIdle()
            AppHost.answerDeleteRequest(scenario, Uri.parse(track.uri), approved)
            rule.waitForIdle()
            if (!approved) assertTrue(File(track.filePath).exists() && vm.trackToDelete.value == track)
        }
        waitFor("删除歌曲文件", present = false)
        rule.waitUntil(30_000) { tracks().none { it.id == track.id } }
        assertEquals(2, tracks().size)
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun aWideWindowNavigatesByTheRailAndTheHomeMenusThemeRecoloursTheApp() {
        AppHost.placeMusic(app)
        AppHost.launch(rule)
        waitFor("Noon Tone")
        // The rail stands in for the bottom tabs, whose icons are described by their labels.
        assertTrue(rule.onAllNodes(hasContentDescription("资料库")).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("资料库").performClick()
        waitFor("歌曲")
        rule.onNodeWithText("主页").performClick()
        waitFor("Noon Tone")
        // The system is light, and so is the app until the home menu picks the night mode.
        assertEquals(Color(0xFF4F32C9), colorOf("Cydario"))
        rule.onNodeWithContentDescription("菜单").performClick()
        rule.onNodeWithText("夜间模式").performClick()
        waitFor("夜间模式", present = false)
        rule.waitUntil(30_000) { colorOf("Cydario") == Color(0xFF9B86FF) }
        assertEquals("dark", Prefs.themeMode(Prefs.get(app)))
    }

    @Test
    fun searchPlaysAFoundSongAndTheLibrarysPagesOpenAndGoBack() {
        AppHost.placeMusic(app)
        val scenario = AppHost.launch(rule)
        waitFor("Noon Tone")
        rule.onNodeWithContentDescription("搜索").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Noon")
        waitFor("本地歌曲")
        rule.onAllNodesWithText("Noon Tone").onLast().performClick()
        // The found song plays and the overlay closes.
        rule.waitUntil(60_000) {
            vm(scenario).playback.state.value.currentTrack?.title == "Noon Tone" &&
                rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty()
        }
        rule.onAllNodesWithText("资料库").onLast().performClick()
        for ((tab, row) in listOf("专辑" to "Tones", "艺人" to "Stand-in Trio")) {
            rule.onNodeWithText(tab).performClick()
            waitFor(row)
            openAndGoBack(row, scenario.takeIf { tab == "专辑" })
        }
        runBlocking { ServiceLocator.repository.createPlaylist("Road Mix") }
        rule.onAllNodesWithText("播放列表").onLast().performClick()
        waitFor("Road Mix")
        openAndGoBack("Road Mix")
        waitFor("新建播放列表")
    }

    @Test
    fun thePlayersArtistAndAlbumOpenOverItAndAQueueMoveShowsItsPill() {
        AppHost.placeMusic(app)
        val scenario = AppHost.launch(rule)
        waitFor("Noon Tone")
        playFromLibrary("Evening Tone")
        val vm = vm(scenario)
        rule.waitUntil(60_000) {
            vm.playback.state.value.let { it.currentTrack?.title == "Evening Tone" && it.queue.size == 3 } &&
                rule.onAllNodesWithText("Evening Tone").fetchSemanticsNodes().size >= 2
        }
        rule.onAllNodesWithText("Evening Tone").onLast().performClick()
        waitFor("收起")
        // The sheet's artist and album lines are its last texts of those names.
        for (line in listOf("Stand-in Trio", "Tones")) {
            rule.onAllNodesWithText(line).onLast().performClick()
            waitFor("返回")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("返回", present = false)
            waitFor("收起")
        }
        rule.onNodeWithContentDescription("播放队列").performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("下一首播放").fetchSemanticsNodes().size == 3 }
        // The pill shows the message sent (which one depends on how far the songs have played) for
        // 1.5 s of the composition's clock, stepped by hand here.
        val sent = CoroutineScope(Dispatchers.Unconfined).async { vm.queueActionFeedback.first() }
        rule.mainClock.autoAdvance = false
        rule.onAllNodesWithContentDescription("下一首播放")[2].performClick()
        rule.mainClock.advanceTimeBy(500)
        val message = runBlocking { sent.await() }
        rule.onNodeWithText(message).assertExists()
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText(message).assertDoesNotExist()
    }

    @Test
    fun theMediaSessionsActivityHandsOffToTheChosenLauncherIconsActivity() {
        AppHost.placeMusic(app)
        val main = AppHost.launch(rule)
        waitFor("Noon Tone")
        LauncherIconManager.apply(app, LauncherIconStyle.Disc)
        val open = AppHost.service!!.get().sessions.single().sessionActivity!!
        val entry = Robolectric.buildActivity(MediaEntryActivity::class.java, shadowOf(open).savedIntent).create().get()
        val next: Intent = shadowOf(entry).nextStartedActivity
        assertTrue(entry.isFinishing)
        assertEquals("${app.packageName}.LauncherDiscActivity", next.component?.className)
        // The icon's activity is the app itself, showing the scanned library on a Home of its own.
        val shown = rule.onAllNodesWithText("Noon Tone").fetchSemanticsNodes().size
        ActivityScenario.launch<LauncherDiscActivity>(next).use {
            rule.waitUntil(30_000) { rule.onAllNodesWithText("Noon Tone").fetchSemanticsNodes().size >= 2 * shown }
        }
        main.close()
    }
}
