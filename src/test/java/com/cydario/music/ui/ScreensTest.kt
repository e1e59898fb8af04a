package com.cydario.music.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import com.cydario.music.playback.PlaybackService
import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import android.provider.MediaStore.Audio.Media
import androidx.activity.ComponentActivity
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
import com.cydario.music.ui.screens.LibraryScreen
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
import org.junit.runners.model.Statement
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val rule = createComposeRule()

    // The compose rule's ComponentActivity is in no manifest here; register it before the rule
    // starts it, and serve the playback service's binder to the view model's controller.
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

    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Lists songs in the MediaStore stand-in (title and date added) and scans them into the library. */
    private fun scan(vararg songs: Pair<String, Int>) {
        Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY)
        for ((path, added) in songs) {
            context.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(Media.DATA, path); put(Media.TITLE, path.substringAfterLast('/').substringBefore('.')); put(Media.DATE_ADDED, added)
            })
        }
        runBlocking { ServiceLocator.scanner.fullScan() }
    }

    private fun y(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    private fun waitFor(text: String, present: Boolean = true) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun librarySongsSortAndATapPlaysThem() {
        scan("/m/A/Alpha.mp3" to 1, "/m/A/Beta.mp3" to 3, "/m/A/Gamma.mp3" to 2)
        val vm = AppViewModel(ApplicationProvider.getApplicationContext())
        rule.setContent { LibraryScreen(vm, rememberNavController()) }
        waitFor("Gamma")
        assertTrue(y("Alpha") < y("Beta"))
        rule.onNodeWithContentDescription("排序").performClick()
        rule.onNodeWithText("添加时间").performClick()
        rule.waitForIdle()
        assertTrue(y("Beta") < y("Gamma") && y("Gamma") < y("Alpha"))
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
        rule.onNode(hasSetTextAction()).performTextInput("Road Mix")
        rule.onNodeWithText("创建").performClick()
        waitFor("Road Mix")
        rule.onNodeWithContentDescription("删除 Road Mix").performClick()
        waitFor("Road Mix", present = false)
    }

    @Test
    fun searchFindsALocalSongAndAnEmptyQueryShowsNothing() {
        scan("/m/A/Alpha.mp3" to 1, "/m/A/Gamma.mp3" to 2)
        val vm = AppViewModel(ApplicationProvider.getApplicationContext())
        rule.setContent { SearchScreen(vm, {}, {}, {}, {}, { _, _ -> }) }
        rule.onNodeWithText("本地歌曲").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextInput("Gam")
        waitFor("Gamma")
        rule.onNodeWithText("Alpha").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextClearance()
        waitFor("本地歌曲", present = false)
    }

    @Test
    fun folderRowsOfTheScannedLibraryOpenTheFolderTracks() {
        scan("/m/Pop/a.mp3" to 1, "/m/Jazz/b.mp3" to 2)
        // Folders as the scanner records them on each track (observeFolders' SQL groups by slash count).
        val folders = runBlocking { ServiceLocator.repository.observeAllTracks().first() }
            .map { FolderRef(it.folderPath, it.folderName) }.distinct()
        assertEquals(setOf("Pop", "Jazz"), folders.map { it.folderName }.toSet())
        rule.setContent {
            val nav = rememberNavController()
            val scanFolders = remember { mutableStateOf(emptySet<String>()) }
            NavHost(nav, Route.Folders.route) {
                composable(Route.Folders.route) {
                    val content = FoldersScreenItemContent(folders, nav, context, scanFolders)
                    LazyColumn { items(folders.size) { with(content) { invoke(it) } } }
                }
                composable(Route.FolderTracks.route) { Text("open " + it.arguments?.getString("folder")) }
            }
        }
        waitFor("Jazz")
        rule.onNodeWithText("Pop").performClick()
        rule.onNodeWithText("open /m/Pop").assertExists()
    }
}
