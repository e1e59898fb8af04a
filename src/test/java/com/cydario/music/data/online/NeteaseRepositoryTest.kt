/*
 * Checks NeteaseRepository end to end against a local NeteaseStandInServer. The areas covered are
 * SMS and QR login, account refresh, search, artist and album detail, likes, playlists, album
 * subscriptions, playback grants, listen-together rooms, the download registry, and how failures
 * are mapped. setUp starts a new server for each test, stores its URL through Prefs and builds the
 * repository as ServiceLocator.init does. The value helper unwraps a result and fails the test
 * otherwise, so a bare value() call also asserts success. smsLogin requests a code and reads it
 * back from the server's sentCodes.
 */
package com.cydario.music.data.online

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.util.Prefs
import java.io.File
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.NeteaseStandInServer

@RunWith(RobolectricTestRunner::class)
class NeteaseRepositoryTest {
    private lateinit var server: NeteaseStandInServer
    private lateinit var context: Context
    private lateinit var repo: NeteaseRepository

    @Before
    fun setUp() {
        server = NeteaseStandInServer().start()
        context = ApplicationProvider.getApplicationContext()
        Prefs.setNeteaseApiBaseUrl(Prefs.get(context), server.baseUrl)
        // As ServiceLocator.init builds it.
        repo = NeteaseRepository(EnhancedNeteaseApi(context), context)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The safe cast gives null for a Failure, and a Success holding null also reaches error, so
     * value() only passes non-null results.
     */
    private fun <T> OnlineResult<T>.value(): T = (this as? OnlineResult.Success)?.value ?: error("failed: $this")

    private suspend fun smsLogin(phone: String): OnlineAccount? {
        repo.sendSmsCode(phone).value()
        // getValue throws if the server recorded no code for this phone.
        return repo.loginWithSmsCode(phone, server.sentCodes.getValue(phone)).value()
    }

    @Test
    fun smsLoginSignsInAndAccountCallsPass() = runBlocking {
        val account = smsLogin("13800001234")!!
        assertEquals("Listener 1234", account.nickname)
        assertEquals(OnlineLoginState.LoggedIn, repo.loginState.value)
        // A refresh right after login must return an account equal to the one the login produced.
        assertEquals(account, repo.refreshAccount().value())
    }

    @Test
    fun qrLoginIsConfirmedOnTheSecondPoll() = runBlocking {
        val session = repo.beginLogin().value()
        // The first poll only reports that confirmation is pending; the second one signs in.
        assertEquals(OnlineLoginState.WaitingForConfirmation, repo.pollLogin(session.sessionId).value())
        assertEquals(OnlineLoginState.LoggedIn, repo.pollLogin(session.sessionId).value())
        assertEquals(server.qrUser.id.toString(), repo.account.value?.userId)
        repo.logout().value()
        // After logout, refreshAccount succeeds with no account instead of failing.
        assertEquals(OnlineResult.Success(null), repo.refreshAccount())
        assertEquals(OnlineLoginState.LoggedOut, repo.loginState.value)
    }

    @Test
    fun scrobbledSongsComeBackAsRecent() = runBlocking {
        smsLogin("13800000006")
        repo.syncRecentPlayback("306", 30).value()
        repo.syncRecentPlayback("301", 30).value()
        // "301" (Harbor Lights) was synced last and comes first, so recent songs are newest first;
        // recentSongsState is updated by the recentSongs call.
        assertEquals(listOf("Harbor Lights", "Pixel Rain"), repo.recentSongs().value().items.map { it.title })
        assertEquals(listOf("Harbor Lights", "Pixel Rain"), repo.recentSongsState.value.map { it.title })
    }

    @Test
    fun artistAndAlbumDetail() = runBlocking {
        val artist = repo.artistDetail("102").value()
        assertEquals(listOf("Arcade Dawn"), artist.albums.map { it.name })
        assertEquals(listOf("Arcade Dawn", "Pixel Rain"), repo.albumDetail("203").value().songs.map { it.title })
        // An unknown album id maps to Unavailable rather than to a server error.
        assertEquals(OnlineFailure.Unavailable, (repo.albumDetail("999") as OnlineResult.Failure).reason)
    }

    @Test
    fun searchFindsSongsArtistsAndAlbums() = runBlocking {
        val bundle = repo.searchAll("harbor")
        assertEquals(listOf("Harbor Lights", "Night Ferry", "Paper Lanterns", "Low Tide"), bundle.songs.value().items.map { it.title })
        assertEquals(listOf("Lumen Harbor"), bundle.artists.value().items.map { it.name })
        assertEquals(listOf("Harbor Lights", "Tide Tables"), bundle.albums.value().items.map { it.name })
        assertTrue(repo.searchSongs("no such words").value().items.isEmpty())
    }

    @Test
    fun likeAndUnlike() = runBlocking {
        smsLogin("13800000001")
        repo.setSongLiked("305", true).value()
        assertTrue(repo.isSongLiked("305").value())
        assertEquals(listOf("Arcade Dawn"), repo.likedSongs().value().items.map { it.title })
        repo.setSongLiked("305", false).value()
        // After unliking the only liked song, the refreshed id set is empty.
        assertEquals(emptySet<String>(), repo.refreshLikedSongIds().value())
    }

    @Test
    fun playlistCreateTracksCoverAndDelete() = runBlocking {
        smsLogin("13800000002")
        val playlist = repo.createPlaylist("Road Trip").value()
        repo.updatePlaylistTracks(playlist.id, listOf("301", "307"), add = true).value()
        repo.updatePlaylistTracks(playlist.id, listOf("301"), add = false).value()
        // Adding 301 and 307 and then removing 301 leaves only {"307"}.
        assertEquals(setOf("307"), repo.playlistSongIds(playlist.id, forceRefresh = true).value())
        assertEquals(listOf("Static Bloom"), repo.playlistSongs(playlist.id).value().items.map { it.title })
        val image = byteArrayOf(0x89.toByte(), 0x50, 1, 2, 3)
        val coverUrl = repo.updatePlaylistCover(playlist.id, image, "image/png").value()!!
        // The bytes served at the returned cover URL must equal the uploaded bytes.
        assertTrue(URL(coverUrl).readBytes().contentEquals(image))
        val mine = repo.userPlaylists().value().items
        assertEquals(coverUrl, mine.single { it.id == playlist.id }.artworkUrl)
        // The user's playlist list starts with the liked-songs collection.
        assertTrue(mine.first().isLikedCollection)
        repo.deletePlaylist(playlist.id).value()
        assertFalse(repo.userPlaylists().value().items.any { it.id == playlist.id })
    }

    @Test
    fun albumSubscribe() = runBlocking {
        smsLogin("13800000003")
        repo.setAlbumSubscribed("203", true).value()
        assertEquals(listOf("Arcade Dawn"), repo.subscribedAlbums().value().items.map { it.name })
    }

    @Test
    fun grantFallsBackToStandardAndServesAudio() = runBlocking {
        val exHigh = repo.resolvePlayback("302", OnlineAudioQuality.ExHigh).value()
        // A quality that the account may use is granted unchanged.
        assertEquals(OnlineAudioQuality.ExHigh, exHigh.quality)
        // Nobody is a VIP on the stand-in, so Hi-Res is refused and the repository falls back.
        val grant = repo.resolvePlayback("302", OnlineAudioQuality.HiRes).value()
        assertEquals(OnlineAudioQuality.Standard, grant.quality)
        assertEquals("audio/wav", grant.mimeType)
        // The grant URL serves a WAV file, so its first four bytes must be "RIFF".
        assertEquals("RIFF", String(URL(grant.url).readBytes().copyOf(4)))
        // The fallback is remembered: the highest quality recorded for "302" is Standard.
        assertEquals(OnlineAudioQuality.Standard, repo.cachedHighestQuality("302"))
        assertEquals(OnlineFailure.Unavailable, (repo.resolvePlayback("999", OnlineAudioQuality.HiRes) as OnlineResult.Failure).reason)
    }

    @Test
    fun listenTogetherRoomCreatedJoinedAndCommanded() = runBlocking {
        val session = repo.beginLogin().value()
        repeat(2) { repo.pollLogin(session.sessionId) }
        val room = repo.listenTogetherCreate().value()
        // "301" is listed twice here, but the playlist read back later has two titles, so the
        // repeat does not show up.
        repo.listenTogetherReplacePlaylist(room.roomId, listOf("301", "303", "301"), 1).value()
        repo.listenTogetherPlayCommand(room.roomId, "303", "301", true, 1_500, 2).value()
        // A single play call produces exactly one recorded command, of type GOTO.
        assertEquals("GOTO", server.rooms.getValue(room.roomId).commands.single().getString("commandType"))
        // A second account joins from the bare room id.
        smsLogin("13800000004")
        val checked = repo.listenTogetherRoomCheck(room.roomId).value()
        // The room check by bare id reports the QR account as the inviter, and that value is
        // passed on to accept.
        assertEquals(server.qrUser.id.toString(), checked.inviterId)
        val joined = repo.listenTogetherAccept(room.roomId, checked.inviterId).value()
        assertEquals(2, joined.participants.size)
        assertEquals(room.roomId, repo.listenTogetherStatus().value()?.roomId)
        assertEquals(listOf("Harbor Lights", "Paper Lanterns"), repo.listenTogetherPlaylist(room.roomId).value().map { it.title })
        repo.listenTogetherHeartbeat(room.roomId, "303", false, 9_000).value()
        // The heartbeat's 9,000 ms position is stored on the server room.
        assertEquals(9_000L, server.rooms.getValue(room.roomId).progressMs)
        repo.listenTogetherEnd(room.roomId).value()
        // Once the room has ended, the status is Success(null) rather than a failure.
        assertEquals(OnlineResult.Success(null), repo.listenTogetherStatus())
    }

    @Test
    fun downloadWithoutGrantFailsBeforeTouchingTheFolder() = runBlocking {
        // Song "999" gets no grant, so the call fails before the content Uri is ever resolved.
        val result = downloadOnlineSong(
            context, repo, "999", "Missing", "Nobody", "", null, OnlineAudioQuality.ExHigh, Uri.parse("content://none/tree/x"),
        )
        assertEquals("无法获取下载地址，请检查会员权限或歌曲版权", result.exceptionOrNull()?.message)
        // No registry row is written for a failed download.
        assertTrue(DownloadedMetadataRegistry.songIds(context).isEmpty())
    }

    @Test
    fun downloadRegistryReplacesMatchingRowsAndForgetsMissingFiles() = runBlocking {
        val file = File(context.filesDir, "a.wav").apply { writeBytes(ByteArray(10)) }
        DownloadedMetadataRegistry.record(context, null, "a.wav", 10, "T", "A", "Al", null, "301")
        DownloadedMetadataRegistry.record(context, "/gone/b.wav", "b.wav", 5, "T", "A", "Al", null, "302")
        // Same name (any case) and size: the new row replaces the first one.
        DownloadedMetadataRegistry.record(context, file.path, "A.WAV", 10, "T", "A", "Al", null, "303")
        // Three records leave two ids: "301" is replaced by "303" and "302" stays.
        assertEquals(setOf("302", "303"), DownloadedMetadataRegistry.songIds(context))
        repo.refreshDownloadedSongs()
        // Refreshing drops "302" because its path "/gone/b.wav" does not exist on disk.
        assertEquals(setOf("303"), repo.downloadedSongIds.value)
        repo.forgetDownloadedFile(file.path, null, 0)
        // Forgetting the recorded path removes its id from the downloaded set.
        assertEquals(emptySet<String>(), repo.downloadedSongIds.value)
    }

    @Test
    fun failuresArriveAsOnlineFailures() = runBlocking {
        // checkConnection returns the server's version string.
        assertEquals("stand-in 1.0", repo.checkConnection().value())
        repo.sendSmsCode("13800000005").value()
        val wrong = repo.loginWithSmsCode("13800000005", "0000") as OnlineResult.Failure
        // A wrong code maps to OnlineFailure.Server with the server's code and message.
        assertEquals(OnlineFailure.Server("503", "验证码错误"), wrong.reason)
        // A call that needs an account fails with LoginRequired while nobody is signed in.
        assertEquals(OnlineFailure.LoginRequired, (repo.likedSongs() as OnlineResult.Failure).reason)
        // The socket is closed as soon as its port is read, so nothing listens on that port.
        val closedPort = ServerSocket(0).use { it.localPort }
        Prefs.setNeteaseApiBaseUrl(Prefs.get(context), "http://localhost:$closedPort")
        // Tells the repository to use the newly stored URL; the next call reaches the closed port
        // and fails as Offline.
        repo.notifyEndpointChanged()
        assertEquals(OnlineFailure.Offline, (repo.checkConnection() as OnlineResult.Failure).reason)
        // The stored URL list puts the newest entry first and keeps the previous server after it.
        assertEquals(listOf("http://localhost:$closedPort", server.baseUrl), Prefs.neteaseApiBaseUrls(Prefs.get(context)))
    }
}
