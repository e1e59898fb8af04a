package com.cydario.music.data.jam

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.playback.PlaybackController
import com.cydario.music.playback.PlaybackService
import com.cydario.music.stubs.JamServer
import com.cydario.music.util.Prefs
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.NeteaseStandInServer

@RunWith(RobolectricTestRunner::class)
class JamPlaybackBridgeTest {
    /**
     * Polls until the condition holds. It idles the main looper 20 ms at a time so posted
     * main-thread work runs, and sleeps 10 ms so server threads move on. Past the timeout, check
     * throws IllegalStateException.
     */
    private fun await(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val jamServer = JamServer().start()
    private val netease = NeteaseStandInServer().start().also { Prefs.setNeteaseApiBaseUrl(Prefs.get(context), it.baseUrl) }
    private val host = JamRepository(context)
    private val guest = JamRepository(context)
    /**
     * Main.immediate runs connect and the collectors on the main looper that await idles.
     * SupervisorJob keeps one failed child from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var playback: PlaybackController? = null
    private var serviceController: ServiceController<PlaybackService>? = null

    /** The service holds the one media session of its id, so each test's service is destroyed after it. */
    @After
    fun stop() {
        // The scope is cancelled first, so no collector reacts while the rooms are left and the
        // player disconnects.
        scope.cancel(); host.leave(); guest.leave(); playback?.disconnect()
        serviceController?.destroy()
        jamServer.stop(); netease.shutdown()
    }

    /** The guest's player, as AppViewModel builds it; Robolectric binds the controller to the service built here. */
    private fun connectedPlayer(): PlaybackController {
        val service = Robolectric.buildService(PlaybackService::class.java).create().also { serviceController = it }.get()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(context, PlaybackService::class.java.name)
        // Maps the session service's bind intent to the built service's binder, so the
        // controller's bind reaches the service built above.
        shadowOf(context as Application).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(context, PlaybackService::class.java), service.onBind(intent)
        )
        val playback = PlaybackController(context)
        // The player is returned only once its state reports connected.
        scope.launch { playback.connect() }
        await { playback.state.value.connected }
        return playback.also { this.playback = it }
    }

    @Test
    fun aRoomPlaybackUpdateMovesTheLocalPlayer() {
        val code = runBlocking { host.createRoom(jamServer.baseUrl, "Host", null, null) }.getOrThrow().room.code
        runBlocking { guest.joinRoom(jamServer.baseUrl, code, "Guest", null) }.getOrThrow()
        val playback = connectedPlayer()
        JamPlaybackBridge(guest, playback, scope)

        host.addTrack("301", "Harbor Lights", "A", durationMs = 500)
        host.addTrack("302", "Night Ferry", "A", durationMs = 500, insertAfterCurrent = false)
        // Waits until both entries carry ids without the pending: prefix before the second id is
        // read.
        await { host.state.value.room!!.queue.count { !it.entryId.startsWith("pending:") } == 2 }
        val second = host.state.value.room!!.queue[1].entryId
        host.updatePlayback(second, playing = false, positionMs = 0, reliable = true)
        // The local player switches to the room's entry and takes its paused state.
        await { playback.state.value.currentMediaKey == "jam:$second" && !playback.state.value.isPlaying }
    }

    @Test
    fun aSelectedEntryPlaysItsOwnTrackAndTheClockGoesOutOnceTheRoomConfirmsIt() {
        val client = OkHttpClient()
        // Its callbacks do nothing; the socket is used only to send.
        val otherSocket = JamSocket(client, {}, {}, {}, { _, _ -> }, {}, { _, _, _ -> }, {}, {})
        try {
            val code = runBlocking { host.createRoom(jamServer.baseUrl, "Host", null, null) }.getOrThrow().room.code
            runBlocking { guest.joinRoom(jamServer.baseUrl, code, "Guest", null) }.getOrThrow()
            // Another client in the room adds an entry from a source this player has no track for.
            val other = runBlocking { JamApi(client).joinRoom(jamServer.baseUrl, code, "Other", null) }.getOrThrow()
            otherSocket.connect(jamServer.baseUrl, other.token)
            host.addTrack("301", "Harbor Lights", "A", durationMs = 500)
            await { host.state.value.room!!.queue.any { it.sourceId == "301" && !it.entryId.startsWith("pending:") } }
            // A source other than NETEASE, so this entry has no track for the player.
            otherSocket.send("queue.add", 0, JSONObject().put("source", "OTHER").put("sourceId", "x1").put("title", "Elsewhere"))
            await { host.state.value.room!!.queue.size == 2 }
            // With insertAfterCurrent false the entries are appended, giving the order checked
            // next.
            host.addTrack("302", "Night Ferry", "A", durationMs = 500, insertAfterCurrent = false)
            host.addTrack("303", "Low Tide", "A", durationMs = 500, insertAfterCurrent = false)
            await { guest.state.value.room!!.queue.map { it.sourceId } == listOf("301", "x1", "302", "303") }
            // Only the NETEASE entries, so first belongs to 301 and second to 302.
            val (first, second) = guest.state.value.room!!.queue.filter { it.source == "NETEASE" }.map { it.entryId }
            host.updatePlayback(first, playing = false, positionMs = 0, reliable = true)
            await { guest.state.value.room!!.playback.entryId == first }

            // The guest's player and bridge join the room paused on its first entry.
            val player = connectedPlayer()
            val bridge = JamPlaybackBridge(guest, player, scope)
            // The player's queue skips x1, and each media key is the room's entry id prefixed with
            // "jam:".
            await {
                player.state.value.queueSourceIds == listOf("301", "302", "303") &&
                    player.state.value.currentMediaKey == "jam:$first" && !player.state.value.isPlaying
            }
            // The local queue holds only the room's Netease entries, so the second of them is its
            // second item and the first track the player moves to.
            val played = mutableListOf<String?>()
            // Every emitted key is recorded, so the first move is caught even if later keys follow
            // before await looks.
            scope.launch { player.state.collect { played += it.currentMediaKey } }
            bridge.selectEntry(second)
            await { played.any { it != null && it != "jam:$first" } }
            assertEquals("jam:$second", played.first { it != null && it != "jam:$first" })

            // Once the room confirms the guest's command, the guest's clock goes out again within
            // seconds, not only when the command's 20 s grace ends.
            val guestId = guest.state.value.session!!.participantId
            // The room names the guest as controller once it has taken the guest's command.
            await { host.state.value.room!!.playback.controllerParticipantId == guestId }
            val confirmed = host.state.value.room!!.playback.sequence
            // The sequence, read at confirmation, must rise within 5 s, a quarter of the 20 s
            // grace.
            await(5_000) { host.state.value.room!!.playback.sequence > confirmed }
        } finally {
            // Closed even when an await times out.
            otherSocket.close()
        }
    }
}
