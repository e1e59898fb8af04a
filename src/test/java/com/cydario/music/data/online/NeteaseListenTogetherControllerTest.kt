/*
 * Drives NeteaseListenTogetherController over a NeteaseRepository pointed at a local
 * NeteaseStandInServer and checks the server's room record after each host command. The first test
 * signs in by QR and creates a room, adds and plays songs, and builds an invite link. It then
 * signs a second account in by SMS on the same repository, and that account joins through the link
 * and leaves again. The second test passes a link with a malformed percent escape and checks that
 * the controller ends up idle with a prompt message. All controllers run on one IO scope that
 * tearDown cancels before the server shuts down.
 */
package com.cydario.music.data.online

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.playback.PlaybackController
import com.cydario.music.util.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.NeteaseStandInServer

@RunWith(RobolectricTestRunner::class)
class NeteaseListenTogetherControllerTest {
    private val server = NeteaseStandInServer().start()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others that the
     * controllers launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun tearDown() {
        scope.cancel()
        server.shutdown()
    }

    @Test
    fun hostCreatesAndCommandsARoomThatAGuestJoinsByLink() = runBlocking {
        Prefs.setNeteaseApiBaseUrl(Prefs.get(context), server.baseUrl)
        val repo = NeteaseRepository(EnhancedNeteaseApi(context), context)
        val session = (repo.beginLogin() as OnlineResult.Success).value
        // Two polls are needed because the first poll only reports that confirmation is pending.
        repeat(2) { repo.pollLogin(session.sessionId) }
        val host = NeteaseListenTogetherController(repo, PlaybackController(context), scope)
        host.create()
        val room = host.state.value.room!!
        assertTrue(host.state.value.isHost)
        listOf("301", "304").forEach { host.addSong((repo.songDetail(it) as OnlineResult.Success).value) }
        // The server stores the playlist as numeric ids, in the order the songs were added.
        assertEquals(listOf(301L, 304L), server.rooms.getValue(room.roomId).playlist)
        host.playSong("304")
        assertEquals(304L, server.rooms.getValue(room.roomId).songId)
        val link = host.inviteUrl("304")!!
        // The inviter id in the link is the QR account's id, because the host created the room
        // while signed in as that account.
        assertEquals("https://st.music.163.com/listen-together/share/?songId=304&roomId=${room.roomId}&inviterId=${server.qrUser.id}", link)

        // The guest signs in on the same device and joins from the link.
        repo.sendSmsCode("13900000000")
        // The SMS login replaces the QR account on the shared repository, so the controller built
        // next acts as the second account.
        repo.loginWithSmsCode("13900000000", server.sentCodes.getValue("13900000000"))
        val guest = NeteaseListenTogetherController(repo, PlaybackController(context), scope)
        guest.join(link)
        assertEquals(listOf("Harbor Lights", "Low Tide"), guest.state.value.playlist.map { it.title })
        // The room's user count goes from 2 to 1 when the guest leaves, which shows that leave is
        // reported to the server.
        assertEquals(2, server.rooms.getValue(room.roomId).users.size)
        guest.leave()
        assertNull(guest.state.value.room)
        assertEquals(1, server.rooms.getValue(room.roomId).users.size)
    }

    @Test
    fun anInvitationWithAMalformedEscapeIsRefusedAndLeavesTheControllerFree() = runBlocking {
        val repo = NeteaseRepository(EnhancedNeteaseApi(context), context)
        val guest = NeteaseListenTogetherController(repo, PlaybackController(context), scope)
        // "%zz" is not a valid percent escape, so the link cannot be decoded and join must stop
        // before calling the server.
        guest.join("https://st.music.163.com/listen-together/share/?songId=304&roomId=%zz")
        // busy must be false again, so a failed parse does not leave the controller locked for the
        // next join.
        assertFalse(guest.state.value.busy)
        assertEquals("请输入房间 ID 或粘贴完整网易云邀请链接", guest.state.value.message)
    }
}
