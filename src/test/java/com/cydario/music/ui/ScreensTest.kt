/*
 * Renders single screens in a compose rule, each over a fresh AppViewModel and the running
 * playback service, and checks what they show and what taps do. Local content comes from scan(),
 * which registers the MediaStoreStub provider, inserts rows and runs a full library scan. Online
 * content comes from online(), which starts a NeteaseStandInServer and rebuilds the repository
 * against its address; tests call it before building their view model. y() reads on-screen
 * positions so tests can compare list order. Tests run in name order, and server.shutdown() runs
 * after each one, including tests that never started it.
 */
package com.cydario.music.ui

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import android.provider.MediaStore.Audio.Media
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import com.cydario.music.stubs.ExternalStorageStub
import com.cydario.music.ui.screens.BrowseScreen
import com.cydario.music.ui.screens.HomeScreen
import com.cydario.music.ui.screens.LibraryScreen
import com.cydario.music.util.Prefs
import com.cydario.music.data.online.EnhancedNeteaseApi
import com.cydario.music.data.online.NeteaseRepository
import android.provider.DocumentsContract
import java.io.File
import org.junit.After
import org.junit.FixMethodOrder
import org.junit.runners.MethodSorters
import stubs.NeteaseStandInServer
import com.cydario.music.ui.screens.PlaylistsScreen
import com.cydario.music.ui.screens.SearchScreen
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.ServiceLocator
import com.cydario.music.data.db.FolderRef
import com.cydario.music.stubs.MediaStoreStub
import com.cydario.music.ui.navigation.Route
import com.cydario.music.ui.screens.FoldersScreenItemContent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// Browse runs early: after the online tests, its IO listing has been seen not to come back here.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * The chain below applies this rule inside the service rule; it has no annotation of its own.
     */
    private val rule = createComposeRule()

    /**
     * The service rule is outer, so it is up before any content is set and is torn down after the
     * compose rule.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(PlaybackServiceRule()).around(rule)

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server.
     */
    private val server = NeteaseStandInServer()

    @After fun stopServer() = server.shutdown()

    /**
     * Starts the Netease stand-in and points the app at it. ServiceLocator built the repository
     * before the address was set, so it is built afresh over this test's preferences.
     */
    private fun online() = server.start().also {
        // The saved address is the one this server reports for itself.
        Prefs.setNeteaseApiBaseUrl(Prefs.get(context), it.baseUrl)
        ServiceLocator.neteaseRepository = NeteaseRepository(EnhancedNeteaseApi(context), context)
    }

    /** Lists songs in the MediaStore stand-in (title and date added) and scans them into the library. */
    private fun scan(vararg songs: Pair<String, Int>) {
        // Registering the provider for MediaStore.AUTHORITY sends the resolver's inserts and the
        // scanner's queries to MediaStoreStub.
        Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY)
        for ((path, added) in songs) {
            context.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                // The title is the file name without its extension: "/m/A/Harbor Walk.mp3" gives
                // "Harbor Walk". DATE_ADDED takes the pair's number.
                put(Media.DATA, path); put(Media.TITLE, path.substringAfterLast('/').substringBefore('.')); put(Media.DATE_ADDED, added)
            })
        }
        // runBlocking returns only when the scan has finished, so the library is filled before any
        // view model is built.
        runBlocking { ServiceLocator.scanner.fullScan() }
    }

    /**
     * fetchSemanticsNode fails unless exactly one node has the text, so y() also asserts that the
     * text is unique.
     */
    private fun y(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /**
     * When present is false, this waits until the text has gone.
     */
    private fun waitFor(text: String, present: Boolean = true) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun librarySongsSortAndATapPlaysThem() {
        // The dates added are Alpha 1, Beta 3 and Gamma 2, so title order and date order differ.
        scan("/m/A/Alpha.mp3" to 1, "/m/A/Beta.mp3" to 3, "/m/A/Gamma.mp3" to 2)
        val vm = AppViewModel(ApplicationProvider.getApplicationContext())
        rule.setContent { LibraryScreen(vm, rememberNavController()) }
        // Gamma is the last title, so its appearance means the list has loaded.
        waitFor("Gamma")
        // The default order is by title.
        assertTrue(y("Alpha") < y("Beta"))
        rule.onNodeWithContentDescription("排序").performClick()
        rule.onNodeWithText("添加时间").performClick()
        rule.waitForIdle()
        // Sorting by date added puts the newest first: Beta (3), then Gamma (2), then Alpha (1).
        assertTrue(y("Beta") < y("Gamma") && y("Gamma") < y("Alpha"))
        // Tapping a song starts playback, which fills the queue.
        rule.onNodeWithText("Gamma").performClick()
        rule.waitUntil(30_000) { vm.playback.state.value.queue.isNotEmpty() }
        // The playing track prepares the lyrics controller.
        rule.waitUntil(30_000) { vm.playback.state.value.currentTrack?.id?.let { it == vm.onlineLyrics.state.value.trackId } == true }
    }

    @Test
    fun aLocalPlaylistIsCreatedWithANameAndDeleted() {
        val vm = AppViewModel(ApplicationProvider.getApplicationContext())
        rule.setContent { PlaylistsScreen(vm, onOpenPlaylist = {}) }
        rule.onNodeWithContentDescription("新建播放列表").performClick()
        // onNode requires a single match, so the dialog must show exactly one text field.
        rule.onNode(hasSetTextAction()).performTextInput("Road Mix")
        rule.onNodeWithText("创建").performClick()
        waitFor("Road Mix")
        // The edit and delete buttons are described by the playlist's name, so they follow a
        // rename.
        rule.onNodeWithContentDescription("编辑 Road Mix").performClick()
        // The field starts with the old name, so it is cleared before the new one is typed.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("Night Mix")
        rule.onNodeWithText("保存").performClick()
        waitFor("Night Mix")
        // The deletion takes effect from this single tap, with no confirmation step.
        rule.onNodeWithContentDescription("删除 Night Mix").performClick()
        waitFor("Night Mix", present = false)
    }

    @Test
    fun searchFindsALocalAndAnOnlineSongAndAnEmptyQueryShowsNothing() {
        // The server is pointed at before the view model is built.
        online()
        scan("/m/A/Harbor Walk.mp3" to 1, "/m/A/Gamma.mp3" to 2)
        val vm = AppViewModel(ApplicationProvider.getApplicationContext())
        rule.setContent { SearchScreen(vm, {}, {}, {}, {}, { _, _ -> }) }
        // Before any query is typed, the local-songs header is absent.
        rule.onNodeWithText("本地歌曲").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextInput("Harbor")
        waitFor("Harbor Walk")
        // "Harbor Lights" is expected from the server's catalogue, alongside the local "Harbor
        // Walk".
        waitFor("Harbor Lights")
        // A song that doesn't match the query stays hidden.
        rule.onNodeWithText("Gamma").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextClearance()
        // Clearing the query removes both the local and the online section headers.
        waitFor("本地歌曲", present = false)
        waitFor("网易云歌曲", present = false)
    }

    @Test
    fun homeShowsOnlineRowsAndAnOnlinePlaylistLoadsMoreOnScroll() {
        online()
        // This adds 35 songs, IDs 701 to 735, titled "Track 1" to "Track 35", each on the first
        // album and 100 000 ms long.
        val added = (1..35).map { NeteaseStandInServer.Song(700L + it, "Track $it", server.albums[0], 100_000) }
        server.songs += added
        // Owned by the stand-in's editors (id 9001), so it is among the recommended playlists.
        server.playlists[450] = NeteaseStandInServer.Playlist(450, "Long Drive", 9001, added.map { it.id }.toMutableList())
        val vm = AppViewModel(ApplicationProvider.getApplicationContext())
        runBlocking {
            // The view model's repository is logged in before the screen is shown, using the code
            // the server recorded for that number.
            vm.neteaseRepo.sendSmsCode("13800001234")
            vm.neteaseRepo.loginWithSmsCode("13800001234", server.sentCodes.getValue("13800001234"))
        }
        rule.setContent { HomeScreen(vm, {}, {}) }
        // The smart rows above may fill the window: scroll to the daily row once it has loaded.
        rule.waitUntil(30_000) { runCatching { rule.onAllNodes(hasScrollToKeyAction())[0].performScrollToKey("daily") }.isSuccess }
        waitFor("每日推荐")
        rule.onAllNodes(hasScrollToKeyAction())[0].performScrollToKey("recommended")
        // The first match is scrolled into view and then opened.
        rule.onAllNodesWithText("Long Drive")[0].performScrollTo().performClick()
        // The first page of the playlist has arrived.
        waitFor("Track 1")
        // Index 29 is the 30th item.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(29)
        // The next page arrives as the end comes into view.
        rule.waitUntil(30_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToIndex(34) }.isSuccess }
        rule.onNodeWithText("Track 35").assertExists()
    }

    @Test
    fun browseListsAFolderTreeOpensSubfoldersAndGoesBack() {
        // The returned provider gives direct file access for the document IDs.
        val storage = Robolectric.setupContentProvider(ExternalStorageStub::class.java, ExternalStorageStub.AUTHORITY)
        // The file for "primary:Music" is the tree's root; the Live subfolder is created in it.
        val root = storage.file("primary:Music").apply { File(this, "Live").mkdirs() }
        // The files are empty, which is enough to be listed.
        for (name in listOf("Live/x.mp3", "a.mp3", "b.mp3")) File(root, name).writeBytes(ByteArray(0))
        val vm = AppViewModel(ApplicationProvider.getApplicationContext())
        var left = false
        // The screen opens on the tree URI of primary:Music; the trailing lambda records leaving
        // the screen.
        rule.setContent { BrowseScreen(vm, DocumentsContract.buildTreeDocumentUri(ExternalStorageStub.AUTHORITY, "primary:Music").toString()) { left = true } }
        // Tapping a track plays the folder from it on the main thread; the compose test resumes
        // its IO hop elsewhere, so only the walk through the tree is tapped here.
        waitFor("1 首")
        // Files are listed without their extension, so b.mp3 shows as "b".
        rule.onNodeWithText("b").assertExists()
        rule.onNodeWithText("Live").performClick()
        waitFor("x")
        // Inside Live, the root's files are no longer listed.
        rule.onNodeWithText("a").assertDoesNotExist()
        rule.onNodeWithContentDescription("返回").performClick()
        // One back step returns to the root listing.
        waitFor("a")
        rule.onNodeWithContentDescription("返回").performClick()
        // A back step at the root leaves the screen through the lambda.
        assertTrue(left)
    }

    @Test
    fun folderRowsOfTheScannedLibraryOpenTheFolderTracks() {
        scan("/m/Pop/a.mp3" to 1, "/m/Jazz/b.mp3" to 2)
        val folders = runBlocking { ServiceLocator.repository.observeFolders().first() }
        // Each folder comes from the file's parent: "/m/Pop/a.mp3" gives path "/m/Pop", name
        // "Pop". As a set, the comparison ignores order.
        assertEquals(setOf(FolderRef("/m/Pop", "Pop"), FolderRef("/m/Jazz", "Jazz")), folders.toSet())
        rule.setContent {
            val nav = rememberNavController()
            val scanFolders = remember { mutableStateOf(emptySet<String>()) }
            // The graph starts at the folders route and holds only the two destinations these rows
            // use.
            NavHost(nav, Route.Folders.route) {
                composable(Route.Folders.route) {
                    // Each row is drawn by calling content with the item index.
                    val content = FoldersScreenItemContent(folders, nav, context, scanFolders)
                    LazyColumn { items(folders.size) { with(content) { invoke(it) } } }
                }
                // The destination shows its folder argument as text, so the navigation can be
                // checked by text.
                composable(Route.FolderTracks.route) { Text("open " + it.arguments?.getString("folder")) }
            }
        }
        waitFor("Jazz")
        rule.onNodeWithText("Pop").performClick()
        // Tapping Pop navigates with the folder path as the argument.
        rule.onNodeWithText("open /m/Pop").assertExists()
    }
}
