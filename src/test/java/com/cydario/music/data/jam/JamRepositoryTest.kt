/*
 * Drives two JamRepository instances against a local JamServer to check that room membership,
 * queue edits, votes, playback and permission changes reach both sides. setUp stores the server's
 * URL in the shared "cydario_jam" prefs before either repository is built. The host then creates a
 * room and the guest joins by its code, and setUp waits until both are online, so every test
 * starts from a connected pair. await polls a condition while advancing the Robolectric main
 * looper, because repository state only moves when queued main-thread work runs. serverQueue hides
 * entries whose ids start with "pending:" so that assertions see only server-confirmed entries.
 */
package com.cydario.music.data.jam

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.stubs.JamServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Two JamRepository instances, built as ServiceLocator builds them, in one room of the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class JamRepositoryTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own freshly started server.
     */
    private val server = JamServer().start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var host: JamRepository
    private lateinit var guest: JamRepository

    @Before
    fun setUp() {
        // commit writes synchronously, so the URL is in place before the two repositories below
        // are constructed and read back through baseUrl.
        context.getSharedPreferences("cydario_jam", Context.MODE_PRIVATE).edit()
            .putString("base_url", server.baseUrl).commit()
        host = JamRepository(context)
        guest = JamRepository(context)
        // getOrThrow makes a failed create fail setUp with its own exception; the room code is
        // taken from the created room.
        val code = runBlocking { host.createRoom(host.baseUrl, "Host", null, "Party") }.getOrThrow().room.code
        // The code is lowercased, so setUp only passes if joining accepts the code in a different
        // case from the one the server issued.
        runBlocking { guest.joinRoom(guest.baseUrl, code.lowercase(), "Guest", null) }.getOrThrow()
        // A successful join result alone is not enough: the guest's socket must report Connected
        // and the host must see two online participants.
        await {
            guest.state.value.connection == JamConnectionState.Connected &&
                host.room()?.participants?.count { it.online } == 2
        }
    }

    @After
    fun tearDown() {
        // Both sides leave before the server stops, so neither repository is still talking to it
        // during shutdown.
        host.leave(); guest.leave()
        server.stop()
    }

    private fun JamRepository.room() = state.value.room

    /**
     * Gives up after 30 seconds of wall time with an IllegalStateException that shows both
     * repositories' states; each round idles 20 ms of main-looper time and then sleeps 10 ms of
     * real time so socket threads can progress.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: ${host.state.value} / ${guest.state.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * The `!!` fails the test if the repository is not in a room.
     */
    private fun serverQueue(repo: JamRepository) = repo.room()!!.queue.filterNot { it.entryId.startsWith("pending:") }

    @Test
    fun hostAndGuestSeeEachOther() {
        for (repo in listOf(host, guest)) {
            assertEquals(JamConnectionState.Connected, repo.state.value.connection)
            assertEquals("Party", repo.room()!!.name)
            assertEquals(listOf("Host" to "HOST", "Guest" to "GUEST"), repo.room()!!.participants.map { it.displayName to it.role })
        }
        assertTrue(host.state.value.isHost)
        assertFalse(guest.state.value.isHost)
    }

    @Test
    fun queueEditsReachBothSides() {
        assertTrue(guest.addTrack("1", "One", "A"))
        await { serverQueue(host).size == 1 }
        val one = serverQueue(host).single()
        // The entry is attributed to the guest, which shows the server fills requestedBy from the
        // sender's session.
        assertEquals(guest.state.value.session!!.participantId, one.requestedBy)
        assertTrue(host.addTrack("2", "Two", "B", insertAfterCurrent = false))
        await { serverQueue(guest).map { it.sourceId } == listOf("1", "2") }

        // Moving the first entry to index 1 turns the order ["1", "2"] into ["2", "1"].
        assertTrue(host.move(one.entryId, 1))
        await { serverQueue(guest).map { it.sourceId } == listOf("2", "1") }
        assertTrue(guest.vote(one.entryId))
        await { host.room()!!.queue.first { it.entryId == one.entryId }.score == 1 }
        assertTrue(guest.remove(one.entryId))
        // The host's whole queue, pending entries included, must be ["2"], so no local copy of the
        // removed entry is left behind.
        await { host.room()!!.queue.map { it.sourceId } == listOf("2") && serverQueue(guest).size == 1 }
    }

    @Test
    fun guestCommandsThePermissionsForbidAreRejected() {
        host.addTrack("1", "One", "A")
        host.addTrack("2", "Two", "B", insertAfterCurrent = false)
        await { serverQueue(guest).size == 2 && serverQueue(host).size == 2 }
        val first = serverQueue(host).first().entryId
        host.updatePlayback(first, playing = true, positionMs = 0, reliable = true)
        // The fourth flag turns off guest playback control, which the rejected guest commands
        // below depend on.
        host.updatePermissions(true, true, true, guestsCanControlPlayback = false)
        await { guest.room()!!.playback.entryId == first && !guest.room()!!.permissions.guestsCanControlPlayback }

        // The client sends permission changes and skips without a local check: the server refuses them.
        guest.updatePermissions(true, true, true, true)
        // The refusal comes back as the guest's message rather than as a return value.
        await { guest.state.value.message == "FORBIDDEN" }
        host.vote(first)
        // The host's vote produces a later update that clears the guest's message, so the next
        // FORBIDDEN wait cannot be met by the old message.
        await { guest.state.value.message == null && guest.room()!!.queue.first().score == 1 }
        guest.skipNext(first)
        await { guest.state.value.message == "FORBIDDEN" }
        // This call returns false instead of sending, and the playback and permissions seen by the
        // guest stay as the host set them.
        assertFalse(guest.updatePlayback(first, playing = false, positionMs = 0))
        assertEquals(first, guest.room()!!.playback.entryId)
        assertFalse(guest.room()!!.permissions.guestsCanControlPlayback)
    }

    @Test
    fun playbackUpdateReachesTheOtherSide() {
        host.addTrack("1", "One", "A")
        await { serverQueue(guest).size == 1 && serverQueue(host).size == 1 }
        val entry = serverQueue(host).single().entryId
        // The guest must receive the position and controller exactly as sent: 42,000 ms, playing,
        // controlled by the host's participant.
        assertTrue(host.updatePlayback(entry, playing = true, positionMs = 42_000, reliable = true))
        await { guest.room()!!.playback.entryId == entry }
        val playback = guest.room()!!.playback
        assertTrue(playback.playing)
        assertEquals(42_000L, playback.positionMs)
        assertEquals(host.state.value.session!!.participantId, playback.controllerParticipantId)
    }

    @Test
    fun leavingEndsTheSessionAndAStoredSessionReconnects() {
        guest.leave()
        // After leave the state equals a fresh JamState, room and session included.
        assertEquals(JamState(), guest.state.value)
        // Outside any room nobody is host.
        assertFalse(guest.state.value.isHost)
        val hostId = host.state.value.session!!.participantId
        val prefs = context.getSharedPreferences("cydario_jam", Context.MODE_PRIVATE)
        await { host.room()!!.participants.none { it.displayName == "Guest" && it.online } }
        // Both repositories share this process's prefs, so the guest's leave also cleared the
        // host's stored session; the host's next snapshot stores it again.
        assertTrue(host.addTrack("9", "Nine", "A"))
        // Waits until the stored "active_session" value names the host's participant again.
        await { prefs.getString("active_session", "")!!.contains(hostId) }

        // The host's session is stored; a new repository (an app restart) rejoins the room.
        val restarted = JamRepository(context)
        await { restarted.state.value.connection == JamConnectionState.Connected && restarted.room()!!.participants.isNotEmpty() }
        assertEquals(host.room()!!.roomId, restarted.room()!!.roomId)
        assertTrue(restarted.state.value.isHost)
    }

    @Test
    fun aDroppedSocketReconnectsAndSendsWhatWasQueued() {
        // Once the server has dropped the sockets, both clients must reconnect by themselves.
        server.dropConnections()
        await { host.state.value.connection != JamConnectionState.Connected }
        // Added while the socket is down: kept locally and sent once the connection is back.
        assertTrue(host.addTrack("1", "One", "A"))
        // The add made while offline must reach the server exactly once; both sides end with ["1"]
        // and no duplicate.
        await {
            host.state.value.connection == JamConnectionState.Connected &&
                listOf(host, guest).all { serverQueue(it).map { e -> e.sourceId } == listOf("1") }
        }
    }

    @Test
    fun aReplacementSettlesWhenOneOfItsTracksIsRemovedOnTheWay() {
        host.addTrack("1", "One", "A")
        await { serverQueue(host).size == 1 && serverQueue(guest).size == 1 }
        server.dropConnections()
        await { host.state.value.connection != JamConnectionState.Connected }
        // The queue is replaced while the socket is down, and one of the new tracks is removed
        // before it was sent.
        assertTrue(host.replaceQueueFromPlayback(listOf(JamTrackSeed("2", "Two", "B"), JamTrackSeed("3", "Three", "C"))))
        assertTrue(host.remove(host.room()!!.queue.first { it.sourceId == "2" }.entryId))
        // isReplacingQueue must clear even though one of the replacement's tracks was removed
        // before being sent, and both sides end with only "3".
        await {
            !host.isReplacingQueue() &&
                listOf(host, guest).all { serverQueue(it).map { e -> e.sourceId } == listOf("3") }
        }
    }

    @Test
    fun joiningAnUnknownCodeFails() {
        // The failure's exception message carries the server's error code.
        val result = runBlocking { JamRepository(context).joinRoom(server.baseUrl, "ZZZZZZ", "X", null) }
        assertEquals("ROOM_NOT_FOUND", result.exceptionOrNull()?.message)
    }
}
