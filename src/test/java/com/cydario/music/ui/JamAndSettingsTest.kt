/*
 * Drives the launched app under Robolectric through an empty compose rule, covering two areas: Jam
 * rooms, where a second JamRepository in the test plays the other participant against a local jam
 * server, and the settings list. Each test gets fresh services from freshLocator, and the servers
 * in the companion are started lazily and shared by every test in the class. launchPlaying must
 * run before openJamSheet, which needs the mini player, and openJamSheet before hostWithGuest. The
 * extra repository is kept in `guest` so that stop() can leave its room after the test, along with
 * the app's own room and service.
 */
package com.cydario.music.ui

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore.Audio.Media
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.cydario.music.ServiceLocator
import kotlinx.coroutines.flow.first
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.data.jam.JamRepository
import com.cydario.music.stubs.AppHost
import com.cydario.music.stubs.JamServer
import com.cydario.music.stubs.LyricsHosts
import com.cydario.music.stubs.PacedAudioTrackShadow
import com.cydario.music.util.LauncherIconManager
import com.cydario.music.util.LauncherIconStyle
import com.cydario.music.util.Prefs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import stubs.NeteaseStandInServer

/** The Jam sheet in a room with a second participant, and the settings list, in the launched app. */
// The lyrics and MusicBrainz hosts need the JDK's own TLS client, which Conscrypt first would break.
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = [PacedAudioTrackShadow::class])
@RunWith(RobolectricTestRunner::class)
class JamAndSettingsTest {
    /**
     * The rule launches no activity itself; the app is started by AppHost.launch, which takes this
     * rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Holds the test's extra repository, whether it joins as guest or creates the room as host, so
     * that stop() can leave its room. JUnit makes a new instance for each test, so this starts as
     * null every time.
     */
    private var guest: JamRepository? = null

    /**
     * Tests read ServiceLocator.jamRepository and ServiceLocator.repository, so these must be
     * rebuilt before each launch.
     */
    @Before fun freshLocator() {
        AppHost.rebuildServices(app)
    }

    // The room is left after each test, so its connections end with it.
    @After fun stop() {
        // The safe call skips tests that never made a second repository; the app's room is left
        // next, and the service is destroyed last.
        guest?.leave()
        ServiceLocator.jamRepository.leave()
        AppHost.service?.destroy()
    }

    // They end with this class's JVM.
    companion object {
        /**
         * The `by lazy` delegates start each server the first time a test reads it, so the about
         * test, which never reads them, starts neither.
         */
        val jamServer by lazy { JamServer().start() }
        val netease by lazy { NeteaseStandInServer().start() }
    }

    /**
     * Matches either text or a content description, and times out after 60 s with the label
     * "<text> shown".
     */
    private fun waitFor(text: String) = rule.waitUntil("$text shown", 60_000) {
        rule.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Launches the app with the stand-ins as its servers and plays a song, so the mini player shows. */
    private fun launchPlaying(): AppViewModel {
        app.getSharedPreferences("cydario_jam", Context.MODE_PRIVATE).edit().putString("base_url", jamServer.baseUrl).commit()
        Prefs.setNeteaseApiBaseUrl(Prefs.get(app), netease.baseUrl)
        AppHost.placeMusic(app)
        val vm = AppHost.viewModel(AppHost.launch(rule))
        // Several nodes carry this label, and the last one is tapped.
        rule.onAllNodesWithText("资料库").onLast().performClick()
        waitFor("Noon Tone")
        // The first match is the song's row in the list.
        rule.onAllNodesWithText("Noon Tone").onFirst().performClick()
        // Waits on the view model's playback state rather than the screen, so the track is known
        // to be current before the caller goes on.
        rule.waitUntil(60_000) { vm.playback.state.value.currentTrack?.title == "Noon Tone" }
        return vm
    }

    /** Opens the player from the mini player and its Jam sheet. */
    private fun openJamSheet() {
        // The last "Noon Tone" node is the mini player's title, because the library row comes
        // first.
        rule.onAllNodesWithText("Noon Tone").onLast().performClick()
        waitFor("Jam")
        rule.onNodeWithText("Jam").performClick()
        waitFor("创建 Jam")
    }

    /** The host creates a room from the sheet, and a second participant joins it by its code. */
    private fun hostWithGuest(vm: AppViewModel): JamRepository {
        openJamSheet()
        rule.onNodeWithText("创建 Jam").performClick()
        waitFor("离开")
        // Leaving ("离开") is offered only once a room exists, so the `!!` holds by this point. The
        // code read from the host's state is the one the guest joins.
        val code = vm.jam.state.value.room!!.code
        // The repository is stored in the field before joining, so stop() still leaves it if the
        // join throws.
        val guest = JamRepository(app).also { guest = it }
        // joinRoom is suspending, so runBlocking is used, and getOrThrow turns a failed Result
        // into a test failure.
        runBlocking { guest.joinRoom(jamServer.baseUrl, code, "Guest", null) }.getOrThrow()
        // Waits until the host's view counts exactly two online participants.
        rule.waitUntil(60_000) { vm.jam.state.value.room!!.participants.count { it.online } == 2 }
        return guest
    }

    /**
     * Leaves out entries whose id starts with "pending:", so counts and ids below come only from
     * the other entries.
     */
    private fun JamRepository.entries() = state.value.room!!.queue.filterNot { it.entryId.startsWith("pending:") }

    @Test
    fun theHostTurnsGuestsRemovingOffAndOnAndTheGuestsRemoveIsRefusedThenPasses() {
        val vm = launchPlaying()
        val guest = hostWithGuest(vm)
        guest.addTrack("301", "Harbor Lights", "A")
        rule.waitUntil(60_000) { guest.entries().size == 1 }
        // single() fails if more than one entry remains after the filter.
        val entry = guest.entries().single().entryId

        // The first tap turns guests' removing off, as the wait below shows.
        rule.onNodeWithText("可移除").performClick()
        // Both views, so the host's next tap starts from the server's flag.
        rule.waitUntil(60_000) { listOf(guest, vm.jam).none { it.state.value.room!!.permissions.guestsCanRemove } }
        // remove returns false when the server refuses it.
        assertFalse(guest.remove(entry))
        rule.onNodeWithText("可移除").performClick()
        rule.waitUntil(60_000) { listOf(guest, vm.jam).all { it.state.value.room!!.permissions.guestsCanRemove } }
        assertTrue(guest.remove(entry))
        // The host's own playing song may have joined the queue too: only the guest's entry goes.
        rule.waitUntil(60_000) { vm.jam.entries().none { it.entryId == entry } }
    }

    @Test
    fun aWrongRoomCodeShowsItsMessageInTheSheet() {
        launchPlaying()
        openJamSheet()
        val invite = hasSetTextAction() and hasText("房间码或邀请链接")
        // Scrolls the sheet's scrollable container, identified by holding "创建 Jam", until the code
        // field is on screen.
        rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("创建 Jam"))).performScrollToNode(invite)
        // Set without focus, so no blinking cursor keeps the sheet from going idle.
        rule.onNode(invite).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("ZZZZZZ")) }
        rule.onNodeWithText("加入 Jam").performClick()
        // The room's error code is shown in the sheet as it is.
        waitFor("ROOM_NOT_FOUND")
        rule.onNodeWithText("ROOM_NOT_FOUND").assertIsDisplayed()
    }

    @Test
    fun theMiniPlayersNextInARoomMovesTheRoomsCurrentEntry() {
        val vm = launchPlaying()
        val guest = hostWithGuest(vm)
        guest.addTrack("301", "Harbor Lights", "A")
        guest.addTrack("302", "Night Ferry", "A", insertAfterCurrent = false)
        rule.waitUntil(60_000) { guest.entries().size == 2 && vm.jam.entries().size == 2 }
        val (first, second) = guest.entries().map { it.entryId }
        // The guest moves the room to the first entry, and the host waits until its own view
        // matches.
        guest.updatePlayback(first, playing = true, positionMs = 0, reliable = true)
        rule.waitUntil(60_000) { vm.jam.state.value.room!!.playback.entryId == first }
        // Closes the sheet, then collapses the player, and waits until no "收起" node is left, so
        // only the mini player's controls remain.
        rule.onNodeWithText("关闭").performClick()
        rule.onAllNodesWithContentDescription("收起").onLast().performClick()
        rule.waitUntil(60_000) { rule.onAllNodesWithContentDescription("收起").fetchSemanticsNodes().isEmpty() }

        // The last "下一首" node is taken as the mini player's button.
        rule.onAllNodesWithContentDescription("下一首").onLast().performClick()
        // Checked through the guest's state, so the move must have passed through the server.
        rule.waitUntil(60_000) { guest.state.value.room!!.playback.entryId == second }
    }

    @Test
    fun aPauseOnAnotherEntryFromTheHostMovesTheGuestAppsPlayerThereAtTheRoomsPosition() {
        val vm = launchPlaying()
        // Here the app is the guest and the test's repository hosts. It is kept in `guest` so that
        // stop() leaves its room.
        val host = JamRepository(app).also { guest = it }
        runBlocking { host.createRoom(jamServer.baseUrl, "Host", null, null) }.getOrThrow()
        host.addTrack("306", "Pixel Rain", "A")
        host.addTrack("304", "Low Tide", "A", insertAfterCurrent = false)
        rule.waitUntil(60_000) { host.entries().size == 2 }
        val (pixelRain, lowTide) = host.entries().map { it.entryId }
        openJamSheet()
        val invite = hasSetTextAction() and hasText("房间码或邀请链接")
        rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("创建 Jam"))).performScrollToNode(invite)
        // Joins by typing the host's room code into the field set up by the lines above.
        rule.onNode(invite).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(host.state.value.room!!.code)) }
        rule.onNodeWithText("加入 Jam").performClick()
        AppHost.waitFor(rule, "Pixel Rain")
        // Tapping the queue row for Pixel Rain from the app.
        rule.onAllNodesWithText("Pixel Rain").onLast().performClick()
        AppHost.until(rule, "Pixel Rain confirmed") { host.state.value.room!!.playback.entryId == pixelRain }
        // The app's clock goes out again once it has taken the room's confirmation.
        val confirmed = host.state.value.room!!.playback.sequence
        // The sequence is captured first, so the wait needs an update strictly newer than the
        // confirmation.
        AppHost.until(rule, "the app's clock") { host.state.value.room!!.playback.sequence > confirmed }

        // A paused state on the other entry at 20 000 ms, which the app's player has to follow.
        host.updatePlayback(lowTide, playing = false, positionMs = 20_000, reliable = true)
        AppHost.until(rule, "Low Tide paused at 20 s") {
            // The accepted window 18 500..21 500 ms is 20 s give or take 1.5 s, and the key is
            // "jam:" followed by the entry id.
            vm.playback.state.value.let { it.currentMediaKey == "jam:$lowTide" && !it.isPlaying && it.positionMs in 18_500..21_500 }
        }
    }

    /** The settings screen's list, the one lazy list on its page. */
    private fun settingsList() = hasScrollToIndexAction()

    @Test
    fun theLastSettingsRowTakesATapWhileASongPlays() {
        launchPlaying()
        rule.onAllNodesWithText("设置").onLast().performClick()
        waitFor("音频输出")
        // The launcher icon row is scrolled into view and tapped, which shows the style options.
        rule.onNode(settingsList()).performScrollToNode(hasText("应用图标"))
        rule.onNodeWithText("应用图标").performClick()
        waitFor(LauncherIconStyle.Spectrum.label)
        // At the list's end (item 8, the About card) the last launcher icon row stands just above About.
        rule.onNode(settingsList()).performScrollToIndex(8)
        rule.onNodeWithText(LauncherIconStyle.Spectrum.label).performClick()
        // The check reads the icon actually set through LauncherIconManager, not the UI, within 30
        // s.
        rule.waitUntil(30_000) { LauncherIconManager.current(app) == LauncherIconStyle.Spectrum }
    }

    @Test
    fun theSettingsRunGenreClassificationAndTheGenresTabListsTheNewGenre() {
        // The lyrics hosts run only for this test. The finally block stops them even when an
        // assertion fails.
        val hosts = LyricsHosts().start()
        try {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).apply { mkdirs() }
            // A 2-second tone, which matches the 2_000 ms DURATION in the row below.
            val file = AppHost.writeTone(File(dir, "Paper Moon.wav"), seconds = 2, hz = 330.0)
            // The MediaStore row is inserted after placeMusic, and AppHost.launch follows the
            // insert.
            AppHost.placeMusic(app)
            app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(Media.DATA, file.path); put(Media.DISPLAY_NAME, file.name); put(Media.TITLE, "Paper Moon")
                put(Media.ARTIST, "Aster Lane"); put(Media.ALBUM, "Night Trains"); put(Media.DURATION, 2_000)
                put(Media.SIZE, file.length()); put(Media.DATE_ADDED, 9); put(Media.MIME_TYPE, "audio/wav")
            })
            AppHost.launch(rule)
            // Waits until the repository has indexed the inserted row before using the settings.
            rule.waitUntil(60_000) { runBlocking { ServiceLocator.repository.observeAllTracks().first() }.any { it.title == "Paper Moon" } }
            rule.onAllNodesWithText("设置").onLast().performClick()
            waitFor("标签增强（深度标签）")
            rule.onNodeWithText("标签增强（深度标签）").performClick()
            rule.onNode(settingsList()).performScrollToNode(hasText("联网补全流派"))
            rule.onNodeWithText("联网补全流派").performClick()
            // Substring match, since the completion message carries more text than this prefix.
            rule.waitUntil("classified", 60_000) {
                rule.onAllNodes(hasText("流派分类完成", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            rule.onAllNodesWithText("资料库").onLast().performClick()
            waitFor("流派")
            rule.onNodeWithText("流派").performClick()
            // The genre created by the classification is expected as a row in the genres tab.
            waitFor("摇滚")
        } finally {
            hosts.stop()
        }
    }

    @Test
    fun aboutShowsTheBuildsVersion() {
        // No Jam or other servers are set up, since only the settings screen is used.
        AppHost.placeMusic(app)
        AppHost.launch(rule)
        rule.onAllNodesWithText("设置").onLast().performClick()
        waitFor("音频输出")
        rule.onNode(settingsList()).performScrollToNode(hasText("关于"))
        // The About card is expected to show version 1.0.
        waitFor("版本 1.0")
    }
}
