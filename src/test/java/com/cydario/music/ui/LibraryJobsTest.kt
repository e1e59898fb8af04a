/*
 * Tests the library's features through the launched app under Robolectric. The music is placed
 * first, then the app is launched, and each test waits until the repository lists the expected
 * number of tracks before driving the UI. Songs are opened through long-click menus, tabs, search
 * and the folder picker, and results are checked both on screen and in the repository, the view
 * model or the player. placePairs adds two songs in a second folder on top of the three from
 * AppHost.placeMusic, so those tests wait for five tracks. Services are rebuilt before each test
 * and destroyed after it.
 */
package com.cydario.music.ui

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore.Audio.Media
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.MainActivity
import com.cydario.music.ServiceLocator
import com.cydario.music.data.scanner.ScanState
import com.cydario.music.stubs.AppHost
import com.cydario.music.stubs.ExternalStorageStub
import com.cydario.music.stubs.PacedAudioTrackShadow
import com.cydario.music.util.Prefs
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.flac.FlacTag
import org.jaudiotagger.tag.id3.ID3v23Frame
import org.jaudiotagger.tag.id3.framebody.FrameBodyTXXX
import org.jaudiotagger.tag.wav.WavTag
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The library's jobs through the launched app: the track menu, favorites, artists, genres, search, ReplayGain. */
@Config(shadows = [PacedAudioTrackShadow::class])
@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {
    /**
     * An empty rule; each test starts the activity itself through AppHost.launch.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun buildServices() {
        AppHost.rebuildServices(app)
    }

    @After fun stopService() { AppHost.service?.destroy() }

    /**
     * Both helpers pass this test's rule to the shared AppHost waits.
     */
    private fun until(what: String, condition: () -> Boolean) = AppHost.until(rule, what, condition)

    private fun waitFor(text: String, present: Boolean = true) = AppHost.waitFor(rule, text, present)

    private fun vm(scenario: ActivityScenario<MainActivity>) = AppHost.viewModel(scenario)

    /**
     * Takes a blocking snapshot of the first list emitted by the repository.
     */
    private fun tracks() = runBlocking { ServiceLocator.repository.observeAllTracks().first() }

    /** Indexes [file] in the MediaStore stand-in (after AppHost.placeMusic) with these tags. */
    private fun place(file: File, title: String, artist: String, genre: String = "") {
        app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(Media.DATA, file.path); put(Media.DISPLAY_NAME, file.name); put(Media.TITLE, title)
            put(Media.ARTIST, artist); put(Media.ALBUM, "Pairs"); put(Media.DURATION, 30_000); put(Media.GENRE, genre)
            put(Media.SIZE, file.length()); put(Media.DATE_ADDED, 10); put(Media.MIME_TYPE, "audio/" + file.extension)
        })
    }

    /** A second folder (Download) with a "feat." song in two genres and a solo song by its first artist. */
    private fun placePairs() {
        AppHost.placeMusic(app)
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        // One artist string holds a "feat." pair, and one genre value holds two genres separated
        // by a semicolon. The artist and genre tests expect the song under each of them.
        place(AppHost.writeTone(File(dir, "duet.wav"), 30, 330.0), "Duet Tone", "Aster Lane feat. Bo Reed", "Ambient; Electronic")
        place(AppHost.writeTone(File(dir, "solo.wav"), 30, 550.0), "Solo Tone", "Aster Lane", "Ambient")
    }

    private fun openLibraryTab(tab: String) {
        rule.onAllNodesWithText("资料库").onLast().performClick()
        // The sort control ("排序") marks the library page as shown.
        waitFor("排序")
        rule.onNodeWithText(tab).performClick()
    }

    private fun openMenu(title: String, action: String) {
        // The song's row (artist and album beside the title), not the mini player's title.
        val row = hasText(title) and hasText("Stand-in Trio · Tones")
        // Exactly one matching node is required, so the long-click cannot land on a duplicate.
        until("$title row") { rule.onAllNodes(row).fetchSemanticsNodes().size == 1 }
        rule.waitForIdle() // a closing menu still catches taps
        rule.onNode(row).performSemanticsAction(SemanticsActions.OnLongClick)
        waitFor(action)
        rule.onNode(hasText(action) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun theSongMenuAddsToTheQueueWithItsPillAndToAPlaylistWhosePageRemovesIt() {
        AppHost.placeMusic(app)
        val scenario = AppHost.launch(rule)
        rule.waitUntil(60_000) { tracks().size == 3 }
        val vm = vm(scenario)
        rule.onAllNodesWithText("资料库").onLast().performClick()
        waitFor("排序")
        // An Unconfined coroutine runs at once on the current thread until its first suspension.
        // That puts the collector in place before the menu tap sends its feedback.
        val sent = CoroutineScope(Dispatchers.Unconfined).async { vm.queueActionFeedback.first() }
        openMenu("Noon Tone", "添加到播放队列")
        rule.waitUntil(60_000) { vm.playback.state.value.queue.any { it.title == "Noon Tone" } }
        assertEquals("已加入播放队列 · Noon Tone", runBlocking { sent.await() })

        // To a playlist through the dialog (its text field keeps compose busy: frames are stepped by hand), then out from its page.
        val playlist = runBlocking { ServiceLocator.repository.createPlaylist("Road Mix") }
        waitFor("已加入播放队列 · Noon Tone", present = false) // the pill lies over the rows
        openMenu("Noon Tone", "添加到播放列表")
        waitFor("Road Mix")
        rule.mainClock.autoAdvance = false
        rule.onNode(hasText("Road Mix") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil("added, dialog closed", 60_000) {
            rule.mainClock.advanceTimeByFrame()
            // The wait ends only when the playlist holds exactly Noon Tone and no node with the
            // dialog's title is left.
            runBlocking { ServiceLocator.repository.playlistTracks(playlist) }.map { it.title } == listOf("Noon Tone") &&
                rule.onAllNodesWithText("添加到播放列表").fetchSemanticsNodes().isEmpty()
        }
        // Automatic advance has to be switched back on, or the waits that follow would never move
        // the clock.
        rule.mainClock.autoAdvance = true
        rule.onAllNodesWithText("播放列表").onLast().performClick()
        waitFor("Road Mix")
        rule.onNodeWithText("Road Mix").performClick()
        // This time the menu is opened from the playlist's page, which offers removal from that
        // playlist.
        openMenu("Noon Tone", "移出此播放列表")
        rule.waitUntil(60_000) { runBlocking { ServiceLocator.repository.playlistTracks(playlist) }.isEmpty() }
        // The row, found by title and its artist/album line, must also be gone from the page.
        rule.waitUntil(60_000) { rule.onAllNodes(hasText("Noon Tone") and hasText("Stand-in Trio · Tones")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theSongMenuSharesAContentUriOfTheFileAndDeletesAfterAsking() {
        AppHost.placeMusic(app)
        val scenario = AppHost.launch(rule)
        rule.waitUntil(60_000) { tracks().size == 3 }
        // The track is captured before deletion, so its id, file path and uri stay at hand.
        val track = tracks().first { it.title == "Noon Tone" }
        rule.onAllNodesWithText("资料库").onLast().performClick()
        waitFor("排序")
        openMenu("Noon Tone", "分享歌曲文件")
        lateinit var chooser: Intent
        // The share tap starts a chooser, whose inner intent is in EXTRA_INTENT and carries the
        // stream uri.
        scenario.onActivity { chooser = shadowOf(it).nextStartedActivity }
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // The bytes read through the content uri must equal the track's file on disk.
        assertTrue(app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.contentEquals(File(track.filePath).readBytes()))

        openMenu("Noon Tone", "删除音频文件")
        // Waits for the confirmation dialog before confirming.
        waitFor("删除歌曲文件")
        rule.onNodeWithText("删除").performClick()
        // Lets the confirmation finish before the test answers the system's delete request.
        rule.waitForIdle()
        // The system asks the user, who approves; it deletes the file.
        AppHost.answerDeleteRequest(scenario, Uri.parse(track.uri), approved = true)
        rule.waitUntil(60_000) { tracks().none { it.id == track.id } }
        // The song must also leave the screen once the repository drops it.
        waitFor("Noon Tone", present = false)
    }

    @Test
    fun theFavoritePlaylistComesFirstAndHoldsASongHeartedInThePlayer() {
        AppHost.placeMusic(app)
        val scenario = AppHost.launch(rule)
        rule.waitUntil(60_000) { tracks().size == 3 }
        runBlocking { ServiceLocator.repository.createPlaylist("Road Mix") }
        val vm = vm(scenario)
        rule.onAllNodesWithText("资料库").onLast().performClick()
        waitFor("Noon Tone")
        rule.onNodeWithText("Noon Tone").performClick()
        rule.waitUntil(60_000) {
            // At least two nodes, the list row and the mini player, show the playing title.
            vm.playback.state.value.currentTrack?.title == "Noon Tone" && rule.onAllNodesWithText("Noon Tone").fetchSemanticsNodes().size >= 2
        }
        // The last match is the mini player, which opens the player.
        rule.onAllNodesWithText("Noon Tone").onLast().performClick()
        waitFor("收起")
        rule.onAllNodesWithContentDescription("喜欢").onLast().performClick()
        // Waits until the favorite flag is stored in the repository.
        until("favorite saved") { tracks().first { it.title == "Noon Tone" }.favorite }
        rule.onNodeWithContentDescription("收起").performClick()
        waitFor("收起", present = false)

        rule.onAllNodesWithText("播放列表").onLast().performClick()
        waitFor("Road Mix")
        // Compares the top edges in root coordinates; a smaller top is higher on the screen.
        val top = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("我的收藏") < top("Road Mix"))
        rule.onNodeWithText("我的收藏").performClick()
        waitFor("返回")
        waitFor("Noon Tone")
        // Morning Tone was never hearted, so it must not appear in the favorites playlist.
        waitFor("Morning Tone", present = false)
    }

    @Test
    fun theArtistsTabListsAFeatSongUnderBothArtistsCountedAsTheirPages() {
        placePairs()
        val scenario = AppHost.launch(rule)
        // Five tracks: the three from placeMusic and the two from placePairs.
        rule.waitUntil(60_000) { tracks().size == 5 }
        openLibraryTab("艺人")
        // Each case gives the artist, the song count shown in its row, and the songs its page must
        // list.
        for ((artist, count, songs) in listOf(Triple("Aster Lane", 2, listOf("Duet Tone", "Solo Tone")), Triple("Bo Reed", 1, listOf("Duet Tone")))) {
            // The row must show both the name and "<count> 首", so a miscount fails the wait.
            rule.waitUntil(60_000) { rule.onAllNodes(hasText(artist) and hasText("$count 首")).fetchSemanticsNodes().size == 1 }
            rule.onNode(hasText(artist) and hasText("$count 首")).performClick()
            waitFor("返回")
            songs.forEach { waitFor(it) }
            // Only the solo artist's page lists Solo Tone, so Bo Reed's page must not.
            if ("Solo Tone" !in songs) waitFor("Solo Tone", present = false)
            // Goes back to the artist list before the next case, waiting until the back button
            // ("返回") is gone.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("返回", present = false)
        }
    }

    @Test
    fun aTwoGenreSongPlaysFromBothGenreRows() {
        placePairs()
        val vm = vm(AppHost.launch(rule))
        rule.waitUntil(60_000) { tracks().size == 5 }
        openLibraryTab("流派")
        for ((genre, queue) in listOf("Electronic" to listOf("Duet Tone"), "Ambient" to listOf("Duet Tone", "Solo Tone"))) {
            waitFor(genre)
            rule.onNodeWithText(genre).performClick()
            // Sorting the titles compares the queue as a set of songs. Electronic must queue only
            // Duet Tone, and Ambient both songs.
            rule.waitUntil(60_000) { vm.playback.state.value.queue.map { it.title }.sorted() == queue }
        }
    }

    @Test
    fun anAlbumHitOfTheSearchClosesTheOverlayAndOpensTheAlbum() {
        AppHost.placeMusic(app)
        AppHost.launch(rule)
        waitFor("Noon Tone")
        rule.onNodeWithContentDescription("搜索").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Tones")
        waitFor("专辑 · Tones")
        rule.onNodeWithText("专辑 · Tones").performClick()
        // The overlay counts as closed once no text field is left on screen.
        rule.waitUntil(60_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        waitFor("返回")
        // Evening Tone is among the songs listed on the "Tones" album page.
        waitFor("Evening Tone")
    }

    @Test
    fun searchingPartOfAFeaturedArtistsNameOffersThatArtistWhosePageListsTheSong() {
        placePairs()
        AppHost.launch(rule)
        rule.waitUntil(60_000) { tracks().size == 5 }
        rule.onNodeWithContentDescription("搜索").performClick()
        // "Reed" is only part of "Aster Lane feat. Bo Reed", yet the search must offer Bo Reed as
        // an artist hit.
        rule.onNode(hasSetTextAction()).performTextInput("Reed")
        waitFor("艺人 · Bo Reed")
        rule.onNodeWithText("艺人 · Bo Reed").performClick()
        waitFor("返回")
        waitFor("Duet Tone")
    }

    @Test
    fun aTreePickedInTheFoldersTabIsScannedToDoneAndItsSongsShow() {
        AppHost.placeMusic(app)
        // Registers ExternalStorageStub as the provider for its authority and creates the folder
        // behind "primary:Music", so the picker's tree uri can be read.
        Robolectric.setupContentProvider(ExternalStorageStub::class.java, ExternalStorageStub.AUTHORITY).file("primary:Music").mkdirs()
        val scenario = AppHost.launch(rule)
        // The first scan finishes with the three placed songs before the tree's rows are added.
        until("first scan done") { ServiceLocator.scanner.scanState.value == ScanState.Done(3) }
        // A tree of 500 songs, whose scan outlasts the opening of Browse.
        repeat(500) { place(File("/storage/emulated/0/Music/Creek %03d.wav".format(it)), "Creek %03d".format(it), "Stand-in Trio") }
        openLibraryTab("文件夹")
        waitFor("添加文件夹")
        rule.onNodeWithContentDescription("添加文件夹").performClick()
        rule.waitForIdle()
        rule.mainClock.autoAdvance = false
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            val tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageStub.AUTHORITY, "primary:Music")
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        }
        rule.mainClock.advanceTimeBy(2_000) // Browse is open and the folders screen gone
        rule.mainClock.autoAdvance = true
        // Done(500) shows the tree scan counted all 500 inserted songs.
        until("tree scanned") { ServiceLocator.scanner.scanState.value == ScanState.Done(500) }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("歌曲").performClick()
        // The song list header must report 500 songs, sorted by name ("名称").
        waitFor("500 首 · 名称")
        waitFor("Creek 000")
    }

    @Test
    fun flacAndId3ReplayGainTagsAreStoredAndTheTaggedSongPlaysQuieter() {
        AppHost.placeMusic(app)
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        // A WAV whose ID3 chunk holds the gain in a TXXX frame.
        val wav = AppHost.writeTone(File(dir, "quiet.wav"), 30, 440.0)
        AudioFileIO.read(wav).apply {
            // A user-defined text frame whose description is REPLAYGAIN_TRACK_GAIN and whose value
            // is "-6.50 dB".
            val frame = ID3v23Frame("TXXX").apply { body = FrameBodyTXXX(0, "REPLAYGAIN_TRACK_GAIN", "-6.50 dB") }
            (tagOrCreateAndSetDefault as WavTag).iD3Tag.setField(frame)
            // commit() writes the tag back into the file before the MediaStore row is inserted.
            commit()
        }
        // A FLAC (its stream info and one second of frames left blank) with a Vorbis comment.
        val flac = File(dir, "tagged.flac").apply {
            writeBytes(byteArrayOf(0x66, 0x4C, 0x61, 0x43, -128, 0, 0, 34, 16, 0, 16, 0) + ByteArray(6) +
                java.nio.ByteBuffer.allocate(8).putLong((8000L shl 44) or (15L shl 36) or 8000L).array() + ByteArray(16 + 64))
        }
        // The same gain is written as a field of the FLAC file's tag.
        AudioFileIO.read(flac).apply { (tagOrCreateAndSetDefault as FlacTag).setField("REPLAYGAIN_TRACK_GAIN", "-6.50 dB"); commit() }
        place(wav, "Quiet Tone", "Stand-in Trio")
        place(flac, "Flac Tone", "Stand-in Trio")
        // FLAC tags are read with the deep tags on (WAV always); ReplayGain on track.
        Prefs.get(app).edit().putBoolean("deep_tags", true).putString("rg_mode", "track").commit()
        val vm = vm(AppHost.launch(rule))
        rule.waitUntil(60_000) { tracks().size == 5 }
        // Both tagged files must be stored with a track gain of -6.5.
        rule.waitUntil(60_000) { tracks().count { it.replayGainTrack == -6.5 } == 2 }
        rule.onAllNodesWithText("资料库").onLast().performClick()
        waitFor("Quiet Tone")
        rule.onNodeWithText("Quiet Tone").performClick()
        rule.waitUntil(60_000) { vm.playback.state.value.currentTrack?.title == "Quiet Tone" }
        // 0.473 matches 10^(-6.5/20) ≈ 0.4732, the linear factor for -6.5 dB, within 0.001.
        rule.waitUntil(60_000) { abs(AppHost.service!!.get().player!!.volume - 0.473f) < 0.001f }
    }
}
