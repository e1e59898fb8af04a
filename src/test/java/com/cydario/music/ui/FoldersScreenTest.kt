package com.cydario.music.ui

import android.content.ComponentName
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
class FoldersScreenTest {
    private val rule = createComposeRule()

    // The compose rule's ComponentActivity is in no manifest here; register it before the rule starts it.
    @get:Rule val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val context: Context = ApplicationProvider.getApplicationContext()
                shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(rule)

    @Test
    fun folderRowsOfTheScannedLibraryOpenTheFolderTracks() {
        val context: Context = ApplicationProvider.getApplicationContext()
        Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY)
        for (path in listOf("/m/Pop/a.mp3", "/m/Jazz/b.mp3")) {
            context.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(Media.DATA, path); put(Media.TITLE, path) })
        }
        // Folders as the scanner records them on each track (observeFolders' SQL groups by slash count).
        val folders = runBlocking { ServiceLocator.scanner.fullScan(); ServiceLocator.repository.observeAllTracks().first() }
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
        rule.onNodeWithText("Jazz").assertExists()
        rule.onNodeWithText("Pop").performClick()
        rule.onNodeWithText("open /m/Pop").assertExists()
    }
}
