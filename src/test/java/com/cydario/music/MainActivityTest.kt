package com.cydario.music

import android.app.Activity
import android.app.Application
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.stubs.AppHost
import com.cydario.music.ui.AppViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun waitFor(text: String, present: Boolean = true) = rule.waitUntil("$text shown: $present", 30_000) {
        rule.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty() == present
    }

    @After fun stopService() { AppHost.service?.destroy() }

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
        rule.onAllNodesWithText("资料库").onLast().performClick()
        waitFor("Evening Tone")
        rule.onNodeWithText("Evening Tone").performClick()
        // The mini player shows the playing song; a tap on it opens the player.
        lateinit var vm: AppViewModel
        scenario.onActivity { vm = ViewModelProvider(it, AppViewModel.Factory)[AppViewModel::class.java] }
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
        lateinit var vm: AppViewModel
        scenario.onActivity { vm = ViewModelProvider(it, AppViewModel.Factory)[AppViewModel::class.java] }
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
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastIntentSenderRequest
                if (approved) app.contentResolver.delete(Uri.parse(track.uri), null, null)
                shadowOf(activity).callOnActivityResult(request.requestCode, if (approved) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            }
            rule.waitForIdle()
            if (!approved) assertTrue(File(track.filePath).exists() && vm.trackToDelete.value == track)
        }
        waitFor("删除歌曲文件", present = false)
        rule.waitUntil(30_000) { tracks().none { it.id == track.id } }
        assertEquals(2, tracks().size)
    }
}
