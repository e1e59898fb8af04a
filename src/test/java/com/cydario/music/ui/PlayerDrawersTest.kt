package com.cydario.music.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.ServiceLocator
import com.cydario.music.playback.AudioEffects
import com.cydario.music.playback.AudioEffectsTest
import com.cydario.music.playback.PlaybackService
import com.cydario.music.ui.screens.EqualizerScreen
import com.cydario.music.ui.screens.QueueDrawer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The player's drawers over the real playback service, with a queue of small WAV files. */
@RunWith(RobolectricTestRunner::class)
class PlayerDrawersTest {
    private val rule = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    // As in ScreensTest: register the rule's activity and serve the service's binder to the controller.
    @get:Rule val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                val service = Robolectric.buildService(PlaybackService::class.java).create()
                val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
                shadowOf(context as Application).setComponentNameAndServiceForBindService(ComponentName(context, PlaybackService::class.java), binder)
                try { base.evaluate() } finally { service.destroy() }
            }
        }
    }.around(rule)

    /** One second of 8 kHz mono silence. */
    private fun wav(name: String): File {
        val frames = 8_000
        val buffer = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(frames * 2)
        return File(context.cacheDir, name).apply { writeBytes(buffer.array()) }
    }

    /** Plays Song1..Song3 from Song1 through the view model's controller (the content idles the looper). */
    private fun playQueue(vm: AppViewModel) {
        val tracks = (1L..3L).map { id ->
            val file = wav("song$id.wav")
            AudioEffectsTest.track(id, Uri.fromFile(file).toString())
                .copy(title = "Song$id", filePath = file.path, folderPath = file.parent!!)
        }
        runBlocking { tracks.forEach { ServiceLocator.db.trackDao().upsert(it) } }
        rule.waitUntil(30_000) { vm.playback.state.value.connected }
        vm.playback.playTracks(tracks, 0)
        awaitQueue(vm, "Song1", "Song2", "Song3")
    }

    private fun awaitQueue(vm: AppViewModel, vararg titles: String) = try { rule.waitUntil(30_000) {
        vm.playback.state.value.queue.map { it.title } == titles.toList()
    } } catch (e: Throwable) { throw AssertionError("queue " + vm.playback.state.value.queue.map { it.title }, e) }

    @Test
    fun queueDrawerPlaysNextReordersAndRemoves() {
        val vm = AppViewModel(context as Application)
        rule.setContent { QueueDrawer(vm, Color.DarkGray, mutableStateOf(true)) }
        playQueue(vm)
        rule.onAllNodesWithContentDescription("下一首播放")[2].performClick()
        awaitQueue(vm, "Song1", "Song3", "Song2")
        // The first row's handle (merged into its clickable row unless asked for alone), dragged
        // a little over two rows down.
        rule.onAllNodesWithContentDescription("拖动排序", useUnmergedTree = true)[0].performTouchInput {
            val row = 64.dp.toPx()
            down(center)
            repeat(22) { moveBy(Offset(0f, row / 10)) }
            up()
        }
        awaitQueue(vm, "Song3", "Song2", "Song1")
        rule.onNodeWithText("Song2").performTouchInput { swipeLeft() }
        awaitQueue(vm, "Song3", "Song1")
    }

    @Test
    fun equalizerChangesABandAndAPreset() {
        val vm = AppViewModel(context as Application)
        val eq = vm.audioEffects.state
        rule.setContent { EqualizerScreen(vm, onBack = {}) }
        assertTrue(eq.value.sessionAttached)
        rule.onNodeWithContentDescription("230 Hz").performSemanticsAction(SemanticsActions.SetProgress) { it(600f) }
        rule.waitForIdle()
        assertEquals(600, eq.value.bandLevels[1])
        assertEquals(AudioEffects.CUSTOM_PRESET, eq.value.presetName)
        rule.onNodeWithText(AudioEffects.FLAT_PRESET).performClick()
        rule.waitForIdle()
        assertEquals(AudioEffects.FLAT_PRESET, eq.value.presetName)
        assertTrue(eq.value.bandLevels.all { it == 0 } && eq.value.enabled)
        // The band drag was saved as the custom preset once it ended.
        rule.onNodeWithText(AudioEffects.CUSTOM_PRESET).performClick()
        rule.waitForIdle()
        assertEquals(600, eq.value.bandLevels[1])
    }
}
