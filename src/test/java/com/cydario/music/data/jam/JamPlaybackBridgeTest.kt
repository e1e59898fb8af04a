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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.NeteaseStandInServer

@RunWith(RobolectricTestRunner::class)
class JamPlaybackBridgeTest {
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    @Test
    fun aRoomPlaybackUpdateMovesTheLocalPlayer() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val jamServer = JamServer().start()
        val netease = NeteaseStandInServer().start()
        Prefs.setNeteaseApiBaseUrl(Prefs.get(context), netease.baseUrl)
        val host = JamRepository(context)
        val guest = JamRepository(context)
        val code = runBlocking { host.createRoom(jamServer.baseUrl, "Host", null, null) }.getOrThrow().room.code
        runBlocking { guest.joinRoom(jamServer.baseUrl, code, "Guest", null) }.getOrThrow()
        // The guest's player and bridge, as AppViewModel builds them.
        // Robolectric binds the controller to the service built here.
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(context, PlaybackService::class.java.name)
        shadowOf(context as Application).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(context, PlaybackService::class.java), service.onBind(intent)
        )
        val playback = PlaybackController(context)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        scope.launch { playback.connect() }
        await { playback.state.value.connected }
        JamPlaybackBridge(guest, playback, scope)

        host.addTrack("301", "Harbor Lights", "A", durationMs = 500)
        host.addTrack("302", "Night Ferry", "A", durationMs = 500, insertAfterCurrent = false)
        await { host.state.value.room!!.queue.count { !it.entryId.startsWith("pending:") } == 2 }
        val second = host.state.value.room!!.queue[1].entryId
        host.updatePlayback(second, playing = false, positionMs = 0, reliable = true)
        // The local player switches to the room's entry and takes its paused state.
        await { playback.state.value.currentMediaKey == "jam:$second" && !playback.state.value.isPlaying }
        scope.cancel(); host.leave(); guest.leave(); playback.disconnect()
        jamServer.stop(); netease.shutdown()
    }
}
