/*
 * Runs player features through the launched MainActivity with PacedAudioTrackShadow, so songs play
 * in time. Results are read from the view model, the service's player, the repository and the
 * notification manager. Before each test rebuildServices gives a fresh ServiceLocator, and after
 * each test the service is destroyed. playInSheet is the shared path: place local music, launch,
 * open 资料库, play a title and open the now-playing sheet from the mini player. The restart test
 * instead builds a second service by hand and binds it before launching again.
 */
package com.cydario.music.ui

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.MainActivity
import com.cydario.music.ServiceLocator
import com.cydario.music.playback.PlaybackService
import com.cydario.music.playback.QueueCollectionType
import com.cydario.music.stubs.AppHost
import com.cydario.music.stubs.PacedAudioTrackShadow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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

/** The player's jobs through the launched app, its songs played in time, on a screen tall enough for the whole sheet. */
@Config(shadows = [PacedAudioTrackShadow::class], qualifiers = "w400dp-h860dp")
@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repo get() = ServiceLocator.repository
    /**
     * Reads the current service on every use; !! fails at once if no service was built or it has
     * no player.
     */
    private val player get() = AppHost.service!!.get().player!!

    @Before fun freshLocator() {
        AppHost.rebuildServices(app)
    }

    @After fun stopService() { AppHost.service?.destroy() }

    private fun until(what: String, condition: () -> Boolean) = AppHost.until(rule, what, condition)

    private fun waitFor(text: String, present: Boolean = true) = AppHost.waitFor(rule, text, present)

    private fun vm(scenario: ActivityScenario<MainActivity>) = AppHost.viewModel(scenario)

    /**
     * Reads the track's favorite flag from the first emission of all tracks; first throws if no
     * track has this title.
     */
    private fun favorite(title: String) = runBlocking { repo.observeAllTracks().first() }.first { it.title == title }.favorite

    /** Launches the app, plays [title] from the library's songs and opens the now-playing sheet from the mini player. */
    private fun playInSheet(title: String): AppViewModel {
        AppHost.placeMusic(app)
        val vm = vm(AppHost.launch(rule))
        waitFor("Noon Tone")
        rule.onAllNodesWithText("资料库").onLast().performClick()
        // 排序 shows once the library screen is composed, so the title click lands on its list.
        waitFor("排序")
        rule.onNodeWithText(title).performClick()
        // Two matches of the title, the list row and the mini player, show that the mini player is
        // up.
        until("playing in the mini player") { vm.playback.state.value.currentTrack?.title == title && rule.onAllNodesWithText(title).fetchSemanticsNodes().size >= 2 }
        rule.onAllNodesWithText(title).onLast().performClick()
        waitFor("收起")
        return vm
    }

    @Test
    fun bTappedWhilePausedPastALoopsBackToA() {
        val vm = playInSheet("Evening Tone")
        // Starting past 1 s leaves room to place A after the start of the song.
        until("1 s played") { player.currentPosition >= 1_000 }
        // The first A-B click sets A at the current position, which is then read back as aMs.
        rule.onNodeWithText("A-B").performClick()
        val a = vm.playback.abLoop.value.aMs
        // Playing on 1.5 s past A puts B, set later, clearly after A.
        until("1.5 s past A") { player.currentPosition >= a + 1_500 }
        rule.onAllNodesWithContentDescription("暂停").onLast().performClick()
        until("paused") { !player.playWhenReady && !vm.playback.state.value.isPlaying }
        // The button's label now contains B?. Clicking it while paused sets B at the paused
        // position and enables the loop.
        rule.onNode(hasText("B?", substring = true)).performClick()
        until("loop set") { vm.playback.abLoop.value.enabled }
        val b = vm.playback.abLoop.value.bMs
        assertTrue("B $b past A $a", b > a)
        // Played on from B, the song returns to A (the paused position may settle a little behind B, never near A).
        rule.onAllNodesWithContentDescription("播放").onLast().performClick()
        // The 300 ms margin below B keeps a position that settled just behind B from counting as a
        // return: with A at 1000 and B at 2600, only 1000 to 2299 passes.
        until("back at A") { player.isPlaying && player.currentPosition in a until b - 300 }
    }

    @Test
    fun theHeartFromTheSheetAndFromTheNotificationStaysAcrossPlayPause() {
        val vm = playInSheet("Evening Tone")
        // Likes the song from the sheet; the button's description turns to 取消喜欢.
        rule.onAllNodesWithContentDescription("喜欢").onLast().performClick()
        waitFor("取消喜欢")
        until("favorite saved") { favorite("Evening Tone") }
        // Toggles play and pause twice, clicking the button for the current state, and checks
        // after each click that the sheet still shows 取消喜欢.
        for (next in listOf("播放", "暂停")) {
            // next is what the button should read after the click: clicking 暂停 while playing
            // pauses and shows 播放.
            rule.onAllNodesWithContentDescription(if (next == "播放") "暂停" else "播放").onLast().performClick()
            until("play state") { vm.playback.state.value.isPlaying == (next == "暂停") }
            waitFor(next)
            rule.onNodeWithContentDescription("取消喜欢").assertExists()
        }
        // The notification's 收藏 button, sent as the system sends it: its intent starts the service.
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Polls the shadow NotificationManager until some posted notification has a 收藏 action.
        until("notification") { notifications.allNotifications.any { n -> n.actions.orEmpty().any { it.title == "收藏" } } }
        // The last such notification is taken as the one posted most recently.
        val notification = notifications.allNotifications.last { n -> n.actions.orEmpty().any { it.title == "收藏" } }
        // The shadow gives back the Intent saved in the action's PendingIntent.
        val intent = shadowOf(notification.actions.single { it.title == "收藏" }.actionIntent).savedIntent
        // Delivers that intent to the service as a start command, which clears the favorite set
        // from the sheet.
        AppHost.service!!.withIntent(intent).startCommand(0, 1)
        waitFor("喜欢")
        until("favorite cleared") { !favorite("Evening Tone") }
        rule.onAllNodesWithContentDescription("暂停").onLast().performClick()
        until("paused") { !vm.playback.state.value.isPlaying }
        // After pausing, the heart still reads 喜欢, so the notification's change outlasted the
        // play-state change.
        assertTrue(rule.onAllNodesWithContentDescription("喜欢").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun aPlaylistsQueueRestoredAfterAServiceRestartKeepsItsNameAndItsCollection() {
        AppHost.placeMusic(app)
        val first = AppHost.launch(rule)
        waitFor("Noon Tone")
        val playlist = runBlocking {
            val all = repo.observeAllTracks().first()
            // Road Mix gets Noon Tone, then Morning Tone, by track id, each looked up by title
            // among all tracks.
            repo.createPlaylist("Road Mix").also { id -> repo.addToPlaylist(id, listOf("Noon Tone", "Morning Tone").map { t -> all.first { it.title == t }.id }) }
        }
        rule.onAllNodesWithText("播放列表").onLast().performClick()
        rule.onNodeWithText("Road Mix").performClick()
        waitFor("Morning Tone")
        // 播放 on the playlist's page plays it from Noon Tone.
        rule.onNodeWithContentDescription("播放").performClick()
        // loadQueue(0L) reads the saved queue; the wait needs both the playlist's name saved and
        // playback running.
        until("queue saved") { runBlocking { repo.loadQueue(0L) }?.name == "Road Mix" && player.isPlaying }

        // The app and its service go; the service starts again and the app binds to it.
        first.close()
        // The old service is destroyed before a new one is built, so the next state comes from the
        // new service.
        AppHost.service!!.destroy()
        // The new controller is stored in AppHost.service, so the After hook destroys it.
        val controller = Robolectric.buildService(PlaybackService::class.java).create().also { AppHost.service = it }
        // From now on, binding to PlaybackService returns the new service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java), controller.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        // The activity is launched from the package's launch intent, not through the compose rule.
        val vm = vm(ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!))
        until("queue restored") { vm.playback.state.value.currentTrack?.title == "Noon Tone" }
        val state = vm.playback.state.value
        assertEquals("Road Mix", state.queueName)
        // The restored queue keeps its collection type, LocalPlaylist.
        assertEquals(QueueCollectionType.LocalPlaylist, state.queueCollection?.type)

        rule.onAllNodesWithText("Noon Tone").onLast().performClick()
        waitFor("收起")
        rule.onAllNodesWithContentDescription("更多").onLast().performClick()
        rule.onNodeWithText("移出当前播放列表").performScrollTo().performClick()
        // Removing from the current playlist edits the restored Road Mix itself, leaving Morning
        // Tone.
        until("track removed") { runBlocking { repo.playlistTracks(playlist) }.map { it.title } == listOf("Morning Tone") }
    }
}
