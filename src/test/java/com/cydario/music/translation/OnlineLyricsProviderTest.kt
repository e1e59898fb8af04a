/*
 * Calls OnlineLyricsProvider directly against LyricsHosts. The companion starts the hosts once for
 * the class and stops them after it. The first test checks which source a search settles on, and
 * that a source failing outright does not change the result. The second checks the alternatives
 * SearchAlternativesTask gathers from each source that answers. OnlineLyricsControllerTest also
 * uses the companion's hosts field and track builder.
 */
package com.cydario.music.translation

import com.cydario.music.data.model.Track
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import com.cydario.music.stubs.LyricsHosts

// Conscrypt as the first provider breaks the JDK's own TLS client, which these hosts need.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class OnlineLyricsProviderTest {
    private val provider = OnlineLyricsProvider()

    @Test
    fun searchSkipsUnreadableKuGouAndTakesNetEaseBilingualLines() = runBlocking {
        // The search is expected to return the provider name below, its synced lines, and four
        // translated lines.
        val result = provider.search(track(1, "Paper Moon", "Aster Lane", "Night Trains", 214_000))
        assertEquals("网易云音乐", result.provider)
        assertEquals("[00:12.00]Hold the paper moon up high", result.syncedLyrics.lines().first())
        assertEquals(listOf("把纸月亮高高举起", "今夜每扇窗都醒来", "我们把黑夜对折", "让清晨穿过"), result.translatedLines)
        // A source that fails outright is passed over too.
        hosts.failing += "lyrics.kugou.com"
        try {
            assertEquals(result, provider.search(track(1, "Paper Moon", "Aster Lane", "Night Trains", 214_000)))
        } finally {
            // Clearing here runs even when an assert fails, which matters because later tests
            // share hosts.
            hosts.failing.clear()
        }
    }

    @Test
    fun alternativesComeFromEverySourceThatAnswersAndSkipAFailingOne() = runBlocking {
        val track = track(3, "Static Bloom", "Velvet Circuit", "Neon Fields", 241_000)
        // The task is invoked with the runBlocking scope.
        val all = SearchAlternativesTask(provider, track)(this)
        assertEquals(listOf("netease:303", "qq:mid303", "kuwo:303", "lrclib:303"), all.map { it.key })
        // Every alternative carries the same translated line.
        assertTrue(all.all { it.lyrics.translatedLines.contains("噪音之花盛开") })
        // With this host failing, its entry drops out and the others keep their order.
        hosts.failing += "music.163.com"
        try {
            assertEquals(listOf("qq:mid303", "kuwo:303", "lrclib:303"), SearchAlternativesTask(provider, track)(this).map { it.key })
        } finally {
            hosts.failing.clear()
        }
    }

    companion object {
        lateinit var hosts: LyricsHosts

        @BeforeClass @JvmStatic fun start() { hosts = LyricsHosts().start() }

        @AfterClass @JvmStatic fun stop() { hosts.stop() }

        /**
         * Only the id, title, artist, album and duration vary. The uri and paths derive from the
         * id, e.g. id 3 gives /music/3.mp3.
         */
        fun track(id: Long, title: String, artist: String, album: String, durationMs: Long) = Track(
            id = id, uri = "file:///music/$id.mp3", title = title, artist = artist, album = album, albumArtist = artist,
            genre = "", year = 2020, trackNo = 1, discNo = 1, albumId = 1, durationMs = durationMs, bitrate = 320, sampleRate = 44100,
            format = "MP3", filePath = "/music/$id.mp3", folderPath = "/music", folderName = "music", size = 1, dateAdded = 0,
            dateModified = 0, playCount = 0, rating = 0, favorite = false, replayGainTrack = null, replayGainAlbum = null,
            lyrics = null, hasEmbeddedArt = false,
        )
    }
}
