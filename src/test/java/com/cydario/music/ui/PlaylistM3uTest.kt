/*
 * Tests M3U import and export through the launched MainActivity, answering the document picker by
 * hand through Robolectric's shadow of the activity. Each test rebuilds the services, places the
 * music with AppHost and launches the activity, then waits for a known track before going to the
 * playlists tab. The ExternalStorageStub provider is registered after launch and serves files the
 * test writes directly. Results are checked three ways: the latest toast text, the playlists the
 * repository returns, and the exported file on storage.
 */
package com.cydario.music.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.MainActivity
import com.cydario.music.ServiceLocator
import com.cydario.music.stubs.AppHost
import com.cydario.music.stubs.ExternalStorageStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** M3U import from the playlists tab and export from a playlist's page, with the document picker answered as the system would. */
@RunWith(RobolectricTestRunner::class)
class PlaylistM3uTest {
    /**
     * An empty rule sets no content of its own; AppHost.launch starts the activity against it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repo get() = ServiceLocator.repository

    /**
     * This runs before each test, so every test begins from services rebuilt for this application.
     */
    @Before fun buildServices() { AppHost.rebuildServices(app) }

    /**
     * The safe call skips the destroy step when AppHost holds no service.
     */
    @After fun stopService() { AppHost.service?.destroy() }

    /**
     * This matches either text or a content description, because some controls are icons labelled
     * only by their description. The wait gives up after 30 s with a message naming the text.
     */
    private fun waitFor(text: String) = rule.waitUntil("$text shown", 30_000) {
        rule.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Only the most recent toast is compared, polled until it equals text or 30 s pass.
     */
    private fun toast(text: String) = rule.waitUntil("toast $text", 30_000) { ShadowToast.getTextOfLatestToast() == text }

    /**
     * This returns one title list per playlist with that name, so two playlists with the same name
     * come back as two lists.
     */
    private fun playlistTitles(name: String) = runBlocking {
        repo.observePlaylists().first().filter { it.name == name }.map { p -> repo.playlistTracks(p.id).map { it.title } }
    }

    /** Taps the tab's import button and answers the picker with [documentId] of the external storage. */
    private fun import(scenario: ActivityScenario<MainActivity>, documentId: String) {
        // The import button is labelled only by its description.
        rule.onNodeWithContentDescription("导入 M3U").performClick()
        // The click has to finish before a picker launch is recorded on the activity.
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            // The document ID becomes a content URI under the ExternalStorageStub authority.
            val document = DocumentsContract.buildDocumentUri(ExternalStorageStub.AUTHORITY, documentId)
            // The result is delivered as a picker would send it: RESULT_OK with the document URI
            // as data, passed to the activity's result callback.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
        }
    }

    @Test
    fun anM3uNamingTwoPlacedSongsBecomesAPlaylistAndOneNamingNoneCreatesNothing() {
        // The placed music includes the Noon Tone, Evening Tone and Morning Tone tracks that the
        // tests refer to.
        AppHost.placeMusic(app)
        val scenario = AppHost.launch(rule)
        waitFor("Noon Tone")
        // The returned provider gives direct file access for the document IDs used below.
        val storage = Robolectric.setupContentProvider(ExternalStorageStub::class.java, ExternalStorageStub.AUTHORITY)
        val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        // This file names one path outside the library; mkdirs also creates the Download folder
        // that the second file needs.
        storage.file("primary:Download/Strangers.m3u").apply { parentFile!!.mkdirs() }.writeText("#EXTM3U\n/sdcard/Other/Unknown.mp3\n")
        // These are the public Music paths of two placed songs, listed Evening first, then
        // Morning.
        storage.file("primary:Download/Dusk.m3u").writeText("#EXTM3U\n$music/Evening Tone.wav\n$music/Morning Tone.wav\n")
        // Several nodes carry the playlists label; the last one is tapped as the tab.
        rule.onAllNodesWithText("播放列表").onLast().performClick()
        waitFor("导入 M3U")

        import(scenario, "primary:Download/Strangers.m3u")
        // With no song matched, the import reports this and creates no playlist.
        toast("文件中没有资料库里的歌曲，未创建播放列表")
        assertTrue(runBlocking { repo.observePlaylists().first() }.none { it.name == "Strangers" })

        import(scenario, "primary:Download/Dusk.m3u")
        // Two matched lines produce a count of 2 in the toast.
        toast("已导入 2 首歌曲")
        // Exactly one row must show both the name and the count of 2.
        rule.waitUntil("Dusk · 2 首 shown", 30_000) { rule.onAllNodes(hasText("Dusk") and hasText("2 首")).fetchSemanticsNodes().size == 1 }
        // The playlist keeps the file's line order, not alphabetical order.
        assertEquals(listOf(listOf("Evening Tone", "Morning Tone")), playlistTitles("Dusk"))
    }

    @Test
    fun aPlaylistExportedFromItsPageLandsInDownloadsAndImportsAsTheSameTracks() {
        AppHost.placeMusic(app)
        val scenario = AppHost.launch(rule)
        waitFor("Noon Tone")
        val storage = Robolectric.setupContentProvider(ExternalStorageStub::class.java, ExternalStorageStub.AUTHORITY)
        // This order is not alphabetical, so a round trip that sorted the tracks would fail.
        val order = listOf("Noon Tone", "Evening Tone", "Morning Tone")
        runBlocking {
            val all = repo.observeAllTracks().first()
            // createPlaylist returns the new ID, which then receives the track IDs looked up by
            // title in this order.
            repo.addToPlaylist(repo.createPlaylist("Road Mix"), order.map { t -> all.first { it.title == t }.id })
        }
        rule.onAllNodesWithText("播放列表").onLast().performClick()
        waitFor("Road Mix")
        rule.onNodeWithText("Road Mix").performClick()
        waitFor("导出 M3U")
        rule.onNodeWithContentDescription("导出 M3U").performClick()
        // The toast names the path relative to storage: Download/Road Mix.m3u.
        toast("已导出到 Download/Road Mix.m3u")
        // storage.file maps the same document ID to the file the export wrote.
        assertTrue(storage.file("primary:Download/Road Mix.m3u").exists())

        // The back button returns to the playlists tab, where the import button lives.
        rule.onNodeWithContentDescription("返回").performClick()
        waitFor("导入 M3U")
        import(scenario, "primary:Download/Road Mix.m3u")
        toast("已导入 3 首歌曲")
        // Importing creates a second playlist named Road Mix instead of merging, and both list the
        // tracks in the original order.
        assertEquals(listOf(order, order), playlistTitles("Road Mix"))
    }
}
