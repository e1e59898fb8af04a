package com.cydario.music.stubs

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.PixelCopy
import android.provider.MediaStore.Audio.Media
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.MainActivity
import com.cydario.music.ServiceLocator
import com.cydario.music.playback.PlaybackService
import com.cydario.music.ui.AppViewModel
import stubs.NeteaseStandInServer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/**
 * The host the app runs in here, standing in for the device: Robolectric starts CydarioApp and
 * MainActivity through the launcher's intent, with the stand-in servers beside it, audio files placed
 * in the device's Music folder and indexed by the MediaStore stand-in, and the permission request
 * answered as a user who allows it. After settling it draws the window to target/start/0-home.png;
 * each step of the comma-separated property `cydario.steps` (or of the arguments) is then one more
 * tap (a visible text, e.g. a tab label or a song title, or `player` for the mini player) followed
 * by its own screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AppHost {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun run() {
        NeteaseStandInServer().start(3000)
        LyricsHosts().start()
        JamServer().start(8787)
        val app = ApplicationProvider.getApplicationContext<Application>()
        app.getSharedPreferences("cydario_jam", Context.MODE_PRIVATE).edit().putString("base_url", "http://127.0.0.1:8787").commit()
        placeMusic(app)
        val scenario = launch(rule)
        rule.waitUntil(60_000) { rule.onAllNodesWithText(SONGS[0]).fetchSemanticsNodes().isNotEmpty() }
        val steps = System.getProperty("cydario.steps").orEmpty().split(',').filter { it.isNotBlank() }
        screenshot(scenario, "0-home")
        steps.forEachIndexed { i, step ->
            if (step == "player") {
                // Plays the first song where it shows, then taps its title in the mini player.
                rule.onAllNodesWithText(SONGS[0])[0].performClick()
                rule.waitUntil(30_000) { rule.onAllNodesWithText(SONGS[0]).fetchSemanticsNodes().size > 1 }
                rule.onAllNodesWithText(SONGS[0]).onLast().performClick()
            } else {
                rule.onAllNodesWithText(step).onLast().performClick()
            }
            rule.mainClock.advanceTimeBy(2_000)
            screenshot(scenario, "${i + 1}-$step")
        }
    }

    private fun screenshot(scenario: ActivityScenario<MainActivity>, name: String) {
        rule.waitForIdle()
        val file = File("target/start/$name.png").absoluteFile.apply { parentFile.mkdirs() }
        var shot: Bitmap? = null
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Robolectric's hardware renderer draws it (robolectric.pixelCopyRenderMode), as the
            // glass blur needs a hardware canvas.
            PixelCopy.request(activity.window, bitmap, { if (it == PixelCopy.SUCCESS) shot = bitmap }, Handler(Looper.getMainLooper()))
        }
        rule.waitUntil(30_000) { shot != null }
        file.outputStream().use { shot!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }

    companion object {
        val SONGS = listOf("Morning Tone", "Noon Tone", "Evening Tone")

        /** The playback service the launched app binds to; a test destroys it when done. */
        var service: ServiceController<PlaybackService>? = null

        /** Writes [file] as an 8 kHz mono 16-bit WAV of a [hz] sine (silence at 0) lasting [seconds]. */
        fun writeTone(file: File, seconds: Int, hz: Double): File {
            val rate = 8_000
            val frames = rate * seconds
            val wav = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
            wav.put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(frames * 2)
            repeat(frames) { wav.putShort((sin(2 * PI * hz * it / rate) * 8_000).toInt().toShort()) }
            return file.apply { writeBytes(wav.array()) }
        }

        /** Writes short WAV tones into the device's Music folder and indexes them in the MediaStore stand-in. */
        fun placeMusic(context: Context) {
            Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY)
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).apply { mkdirs() }
            SONGS.forEachIndexed { i, title ->
                // Half a minute each, so a song still plays when a slow machine gets to look at it.
                val file = writeTone(File(dir, "$title.wav"), seconds = 30, hz = 220.0 * (i + 2))
                context.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                    put(Media.DATA, file.path); put(Media.DISPLAY_NAME, file.name); put(Media.TITLE, title)
                    put(Media.ARTIST, "Stand-in Trio"); put(Media.ALBUM, "Tones"); put(Media.DURATION, 30_000)
                    put(Media.SIZE, file.length()); put(Media.DATE_ADDED, i + 1); put(Media.MIME_TYPE, "audio/wav")
                })
            }
        }

        /**
         * Serves the playback service's binder, starts MainActivity through the launcher's intent and
         * allows the permissions it asks for.
         */
        fun launch(rule: ComposeTestRule): ActivityScenario<MainActivity> {
            val app = ApplicationProvider.getApplicationContext<Application>()
            val controller = Robolectric.buildService(PlaybackService::class.java).create().also { service = it }
            val binder = controller.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
            val scenario = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            rule.waitForIdle()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                shadowOf(app).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(
                    request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
                )
            }
            return scenario
        }

        /**
         * ServiceLocator is built once per process: builds it again over this test's application, so
         * no library, queue, repository or setting of an earlier test stays.
         */
        fun rebuildServices(app: Application) {
            ServiceLocator::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
            ServiceLocator.init(app)
        }

        /** Waits up to 60 s, letting the main looper's clock (which the songs and the player's commands run by) advance. */
        fun until(rule: ComposeTestRule, what: String, condition: () -> Boolean) = rule.waitUntil(what, 60_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            condition()
        }

        /** Waits (as [until]) for [text], as a text or a content description, to be shown or, unless [present], gone. */
        fun waitFor(rule: ComposeTestRule, text: String, present: Boolean = true) = until(rule, "$text shown: $present") {
            rule.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty() == present
        }

        /** Answers the app's last system delete request as the user would; on approval the system deletes [uri] first. */
        fun answerDeleteRequest(scenario: ActivityScenario<MainActivity>, uri: Uri, approved: Boolean) = scenario.onActivity { activity ->
            val request = shadowOf(activity).lastIntentSenderRequest
            if (approved) activity.application.contentResolver.delete(uri, null, null)
            shadowOf(activity).callOnActivityResult(request.requestCode, if (approved) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }

        /** The launched activity's view model, as its screens get it. */
        fun viewModel(scenario: ActivityScenario<MainActivity>): AppViewModel {
            lateinit var vm: AppViewModel
            scenario.onActivity { vm = ViewModelProvider(it, AppViewModel.Factory)[AppViewModel::class.java] }
            return vm
        }

        /** The start command: runs the host above once, with the steps given as arguments. */
        @JvmStatic
        fun main(args: Array<String>) {
            if (args.isNotEmpty()) System.setProperty("cydario.steps", args.joinToString(","))
            System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
