/*
 * Drives the real settings screen inside a ComponentActivity and checks that each choice is saved
 * to Prefs. Where a choice applies further, the test also checks that it reaches the running
 * playback service, the library or the package manager. open() builds an AppViewModel, starts a
 * Recomposer on the main-thread dispatcher and installs a ComposeView parented to it, so the
 * screen's coroutines run on the main thread. Taps go through tap() and toggle(), which scroll the
 * lazy list first, and waits go through until(), which advances the main looper 20 ms per check.
 * Pickers and toasts are read through Robolectric shadows.
 */
package com.cydario.music.ui

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.MediaStore.Audio.Media
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.ServiceLocator
import com.cydario.music.playback.AudioChainTest
import com.cydario.music.playback.AudioEffectsTest
import com.cydario.music.playback.AudioOutputMode
import com.cydario.music.playback.PlaybackService
import com.cydario.music.stubs.ExternalStorageStub
import com.cydario.music.stubs.MediaStoreStub
import com.cydario.music.ui.screens.SettingsScreen
import com.cydario.music.util.LauncherIconManager
import com.cydario.music.util.LauncherIconStyle
import com.cydario.music.util.Prefs
import java.io.File
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.NeteaseStandInServer

/** The real SettingsScreen over the view model, the playback service and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * An activity rule is used because open() calls setContentView on rule.activity and pickers
     * are read from that activity.
     */
    private val rule = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = Prefs.get(context)
    private val services = PlaybackServiceRule()
    private val service get() = services.service

    // The screen's recomposer (below) stops once the rule is done, before the service goes.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(services).around { base, _ ->
        object : Statement() {
            // finally cancels the recomposer even when the test fails, once the inner compose rule
            // has finished and before the service rule tears down.
            override fun evaluate() = try { base.evaluate() } finally { recomposer.cancel() }
        }
    }.around(rule)

    // As in a window on the device, the screen's coroutines run on the main thread's dispatcher; the
    // rule's own test dispatcher would resume them on IO threads, where a Toast can't be made.
    private val recomposer = Recomposer(AndroidUiDispatcher.Main)

    /**
     * The view model is built before the content so it can be passed to the screen.
     */
    private fun open(): AppViewModel = AppViewModel(context as Application).also { vm ->
        CoroutineScope(AndroidUiDispatcher.Main).launch { recomposer.runRecomposeAndApplyChanges() }
        // The view has to be created and attached on the UI thread.
        rule.runOnUiThread {
            rule.activity.setContentView(ComposeView(rule.activity).apply {
                // The parent is set before setContent, so the composition runs on this recomposer
                // and not on the window's own.
                setParentCompositionContext(recomposer)
                setContent { SettingsScreen(vm) }
            })
        }
    }

    /** Scrolls the list to the text (a lazy list composes only what shows) and taps it. */
    private fun tap(text: String) {
        // hasScrollAction must match exactly one node: the settings list.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        // onNodeWithText requires a single match, so the text must be unique once it is scrolled
        // into view.
        rule.onNodeWithText(text).performClick()
    }

    /** Waits for the condition, letting the main looper's clock run for delayed work. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(30_000) {
        // Each check first moves the looper clock 20 ms, so delayed work makes progress while the
        // compose rule waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    private fun waitFor(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun toggle() {
        // onNode(isToggleable()) requires exactly one switch on the current page, so only one may
        // be visible at each call.
        rule.onNode(hasScrollAction()).performScrollToNode(isToggleable())
        rule.onNode(isToggleable()).performClick()
    }

    /**
     * Rows are inserted with a path and a title taken from the file name, and no date added.
     */
    private fun addSong(path: String) = context.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put(Media.DATA, path); put(Media.TITLE, path.substringAfterLast('/').substringBefore('.'))
    })

    @Test
    fun anAddedFolderTreeAndARescanFillTheLibraryFromIt() {
        // Both providers must be registered before the screen scans through them.
        Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY)
        val storage = Robolectric.setupContentProvider(ExternalStorageStub::class.java, ExternalStorageStub.AUTHORITY)
        // The cover is one byte in Music/Pop; mkdirs creates the folder first.
        storage.file("primary:Music/Pop/cover.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        addSong("/storage/emulated/0/Music/Pop/One.mp3")
        // Podcasts lies outside the tree that will be added, so this song must not be scanned.
        addSong("/storage/emulated/0/Podcasts/Talk.mp3")
        open()
        tap("音乐文件与扫描")
        tap("添加扫描文件夹")
        // This takes the picker the tap just launched.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        val tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageStub.AUTHORITY, "primary:Music")
        // Answering with the tree URI adds the folder and starts a scan.
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        // Only One.mp3 lies inside Music, so the scan counts 1.
        waitFor("扫描完成 · 1 首歌曲")
        // The folder row names the tree, and the track's cover comes from the tree's folder.
        rule.onNodeWithText("/storage/emulated/0/Music/").assertExists()
        // single() fails unless the library holds exactly one track.
        val track = runBlocking { ServiceLocator.repository.observeAllTracks().first() }.single()
        assertEquals("One", track.title)
        // The artwork URI is built from the tree URI and the cover's document ID.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Music/Pop/cover.jpg").toString(), track.artworkUri)
        // The tree URI is stored as a string in the saved scan folders.
        assertEquals(setOf(tree.toString()), Prefs.scanFolders(prefs))
        // Two.mp3 sits at the tree's root, so a rescan finds it and the count becomes 2.
        addSong("/storage/emulated/0/Music/Two.mp3")
        tap("重新扫描")
        waitFor("扫描完成 · 2 首歌曲")
    }

    @Test
    fun deepTagsAreEnabledAndEnhanceRereadsATrack() {
        val wav = AudioChainTest.writeWav(File(context.cacheDir, "deep.wav"), 1)
        // The WAV's tag is written to disk with the title "Tagged", the value the test later
        // expects in the repository.
        AudioFileIO.read(wav).apply { tagOrCreateAndSetDefault.setField(FieldKey.TITLE, "Tagged"); commit() }
        // The row's file path points at the tagged WAV, so a reread reaches the tag.
        val track = AudioEffectsTest.track(uri = Uri.fromFile(wav).toString()).copy(filePath = wav.path)
        runBlocking { ServiceLocator.db.trackDao().upsert(track) }
        open()
        tap("标签增强（深度标签）")
        // This section's only switch is the deep-tags switch.
        toggle()
        assertTrue(Prefs.deepTagsEnabled(prefs))
        tap("立即增强")
        // The enhance step runs in the background, so the repository is polled until it holds the
        // tag's title.
        until { runBlocking { ServiceLocator.repository.trackById(track.id)?.title } == "Tagged" }
    }

    @Test
    fun eachPlaybackChoiceIsStoredAndReachesThePlayer() {
        val vm = open()
        val wav = AudioChainTest.writeWav(File(context.cacheDir, "rg.wav"), 2)
        // The track carries a -6 dB track gain, used in the volume check below.
        vm.playback.playTracks(listOf(AudioEffectsTest.track(uri = Uri.fromFile(wav).toString(), gainTrack = -6.0)), 0)
        // The service must hold the item before settings are changed, so the changes reach a live
        // player.
        until { service.player!!.currentMediaItem != null }
        tap("重放增益 ReplayGain")
        // This choice is saved as "track".
        tap("曲目增益")
        tap("智能 AutoMix")
        toggle()
        tap("智能 AutoMix")
        tap("音频输出")
        tap(AudioOutputMode.Direct.label)
        tap("音量与后台播放")
        // The only node with a SetProgress action is the volume slider, set to 0.5.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        toggle()
        // waitForIdle lets the writes from the last taps finish before prefs are read.
        rule.waitForIdle()
        assertEquals("track", Prefs.replayGainMode(prefs))
        assertTrue(Prefs.autoMixEnabled(prefs))
        assertEquals(AudioOutputMode.Direct, Prefs.audioOutputMode(prefs))
        assertEquals(0.5f, Prefs.appVolume(prefs))
        assertTrue(Prefs.persistentBackgroundPlayback(prefs))
        // The running player: app volume times the track's -6 dB; background playback outlives the task.
        until { abs(service.player!!.volume - 0.5f * 0.501f) < 0.001f }
        // With persistent background playback on, removing the task must not stop the service.
        service.onTaskRemoved(null)
        assertFalse(shadowOf(service).isStoppedBySelf)
        // The output mode takes effect when the player is built again: Direct output skips the gain.
        services.controller.destroy()
        services.controller = Robolectric.buildService(PlaybackService::class.java).create()
        until { service.player!!.currentMediaItem != null }
        // Idling runs the rest of the new player's setup before the volume is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly 0.5, the app volume alone, rather than the 0.2506 seen before.
        assertEquals(0.5f, service.player!!.volume)
    }

    @Test
    fun theApiAddressIsSavedAndCheckedAndAMalformedOneRefused() {
        // start() returns the server, so its address can be read below.
        val server = NeteaseStandInServer().start()
        try {
            open()
            tap("播放源")
            tap("在线")
            val field = rule.onNode(hasSetTextAction())
            field.performTextClearance()
            // The address has no scheme.
            field.performTextInput("localhost:3000")
            tap("保存并检查")
            // The refusal toast is read at once, with no wait, because it is raised during the tap
            // itself.
            assertEquals("地址必须以 http:// 或 https:// 开头", ShadowToast.getTextOfLatestToast())
            field.performTextClearance()
            field.performTextInput(server.baseUrl + "/")
            tap("保存并检查")
            until { ShadowToast.getTextOfLatestToast() == "连接成功" }
            assertEquals(server.baseUrl, Prefs.neteaseApiBaseUrl(prefs))
            // The checked address is also added to the saved list of addresses.
            assertTrue(server.baseUrl in Prefs.neteaseApiBaseUrls(prefs))
        } finally {
            // The server is shut down even when an assertion fails.
            server.shutdown()
        }
    }

    @Test
    fun smsAndQrLoginShowTheAccountAndLogoutClearsIt() {
        val server = NeteaseStandInServer().start()
        // The address is saved before open(), so the screen talks to this server from the start.
        Prefs.setNeteaseApiBaseUrl(prefs, server.baseUrl)
        try {
            open()
            tap("播放源")
            tap("在线")
            tap("短信登录")
            // The field is found by its label together with the set-text action.
            rule.onNode(hasSetTextAction() and hasText("手机号")).performTextInput("13800001234")
            rule.onNodeWithText("发送验证码").performClick()
            // The server records the code it sends, and the test reads it from there.
            until { "13800001234" in server.sentCodes }
            rule.onNode(hasSetTextAction() and hasText("验证码")).performTextInput(server.sentCodes.getValue("13800001234"))
            rule.onNodeWithText("登录").performClick()
            // The account name appears once the login succeeds.
            waitFor("Listener 1234")
            tap("退出")
            // Logging out shows the logged-out state.
            waitFor("未登录")
            tap("网页登录")
            waitFor("扫码登录")
            waitFor(server.qrUser.nickname)
            // The QR heading disappears once the server's QR user is shown, with no further tap
            // from the test.
            rule.onNodeWithText("扫码登录").assertDoesNotExist()
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun launcherIconChoiceEnablesThatActivityAndDisablesTheOthers() {
        open()
        tap("应用图标")
        // Choosing Disc should change the enabled state of every launcher alias.
        tap(LauncherIconStyle.Disc.label)
        val pm = context.packageManager
        for (style in LauncherIconStyle.entries) {
            // Each alias component is named by the package name plus the style's aliasName.
            val state = pm.getComponentEnabledSetting(ComponentName(context, "${context.packageName}.${style.aliasName}"))
            val expected = if (style == LauncherIconStyle.Disc) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            // The style name labels the assertion, so a failure names the alias that is wrong.
            assertEquals(style.name, expected, state)
        }
        // The manager reads back Disc as the current style.
        assertEquals(LauncherIconStyle.Disc, LauncherIconManager.current(context))
    }
}
