/*
 * Drives OnlineLyricsController against the local lyrics hosts and the app database from
 * ServiceLocator. It checks search, caching, offline read-back, deletion, errors, choosing an
 * alternative, prepareNetease lyrics, and cancellation when the track changes. Each step builds a
 * controller and calls prepare or prepareNetease, sometimes followed by a search. settle then
 * waits for the jobs launched in the shared scope before state is read. A fresh controller after
 * prepare shows what comes back from the cache, and hosts.failing can cut off the network to prove
 * that. hosts is the lateinit field in OnlineLyricsProviderTest's companion; this class assigns it
 * and stops it, and tests clear failing in finally.
 */
package com.cydario.music.translation

import com.cydario.music.ServiceLocator
import com.cydario.music.data.model.LyricsTranslation
import com.cydario.music.translation.OnlineLyricsProviderTest.Companion.hosts
import com.cydario.music.translation.OnlineLyricsProviderTest.Companion.track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import com.cydario.music.stubs.LyricsHosts
import stubs.NeteaseStandInServer

@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class OnlineLyricsControllerTest {
    /**
     * SupervisorJob keeps one failed job from cancelling the scope and its other jobs.
     * Dispatchers.Default runs them off the test thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Built as AppViewModel builds it.
    private fun controller() = OnlineLyricsController(ServiceLocator.db.lyricsTranslationDao(), ServiceLocator.neteaseRepository, scope)

    /**
     * Joins only the children present at the call, so jobs launched afterwards are not awaited.
     * That is why settle follows each action.
     */
    private suspend fun settle() = scope.coroutineContext.job.children.toList().joinAll()

    @Test
    fun searchedBilingualLinesAreCachedReadBackOfflineAndDeleted() = runBlocking {
        val paper = track(1, "Paper Moon", "Aster Lane", "Night Trains", 214_000)
        val online = controller().apply { prepare(paper); search() }
        settle()
        // Compares the expected provider name and first translated line as one pair.
        assertEquals("网易云音乐" to "把纸月亮高高举起", online.state.value.provider to online.state.value.translatedLines.first())
        // Failing every host leaves the database as the only place the next controller can get
        // lines from.
        hosts.failing += LyricsHosts.HOSTS
        try {
            val offline = controller().apply { prepare(paper) }
            settle()
            // The whole state matches, so the cache kept the lines, the provider and the
            // translations.
            assertEquals(online.state.value, offline.state.value)
            offline.deleteForCurrentTrack()
            settle()
            // After deleting, both this controller and a new one find no lines.
            assertNull(offline.state.value.syncedLyrics)
            val again = controller().apply { prepare(paper) }
            settle()
            assertNull(again.state.value.syncedLyrics)
            // With every source down the search ends in an error, which can be cleared.
            again.search()
            settle()
            // The expected error text reports the 500 status that the failing hosts return.
            assertEquals("歌词源请求失败（HTTP 500）", again.state.value.error)
            again.clearError()
            assertNull(again.state.value.error)
        } finally {
            hosts.failing.clear()
        }
    }

    @Test
    fun chosenAlternativeReplacesTheLinesAndIsCached() = runBlocking {
        val bloom = track(3, "Static Bloom", "Velvet Circuit", "Neon Fields", 241_000)
        val lyrics = controller().apply { prepare(bloom); searchAlternatives() }
        settle()
        // Four alternatives come back in a fixed order, each keyed by a source prefix and id 303.
        assertEquals(listOf("netease:303", "qq:mid303", "kuwo:303", "lrclib:303"), lyrics.state.value.alternatives.map { it.key })
        // Choosing one loads its lines, sets its provider and empties the alternatives list. The
        // reopened controller shows the choice was cached.
        lyrics.selectAlternative("kuwo:303")
        settle()
        assertEquals(listOf("[00:05.40]ノイズの花が咲く", "[00:10.90]Static in the bloom"), lyrics.state.value.syncedLyrics!!.lines().take(2))
        assertEquals("酷我音乐" to emptyList<OnlineLyricsCandidate>(), lyrics.state.value.provider to lyrics.state.value.alternatives)
        val reopened = controller().apply { prepare(bloom) }
        settle()
        assertEquals(lyrics.state.value.syncedLyrics, reopened.state.value.syncedLyrics)
    }

    @Test
    fun onlineTrackGetsNeteaseLyricsThenReadsThemFromTheCache() = runBlocking {
        // On the app's default API address, which ServiceLocator's repository keeps from its first start.
        val netease = NeteaseStandInServer().start(3000)
        val song = track(301, "Harbor Lights", "Lumen Harbor", "Harbor Lights", 181_000).copy(uri = "cydario://netease/song/301", format = "ONLINE")
        val online = controller().apply { prepareNetease(song, "301") }
        settle()
        // The server is shut down before the second controller is built, so that controller can
        // only read its lines from the database.
        netease.shutdown()
        assertEquals("网易云音乐" to "[00:00.00]Harbor Lights", online.state.value.let { it.provider to it.syncedLyrics?.lines()?.first() })
        val cached = controller().apply { prepareNetease(song, "301") }
        settle()
        assertEquals(online.state.value, cached.state.value)
    }

    @Test
    fun jobsCancelledByAnotherTrackOrJobLeaveTheCurrentStateClean() = runBlocking {
        val paper = track(21, "Paper Moon", "Aster Lane", "Night Trains", 214_000)
        val harbor = track(22, "Harbor Lights", "Aster Lane", "Night Trains", 198_000)
        val lyrics = controller().apply { prepare(paper); search() }
        // Waits until the search has set loading, so the prepare below interrupts a running job.
        lyrics.state.first { it.loading }
        lyrics.prepare(harbor)
        settle()
        // The state is for track 22 with no loading and no error, so the interrupted search left
        // nothing behind.
        assertEquals(Triple(22L, false, null), lyrics.state.value.let { Triple(it.trackId, it.loading, it.error) })
        lyrics.prepare(paper)
        lyrics.searchAlternatives()
        lyrics.state.first { it.alternativesLoading }
        lyrics.prepare(harbor)
        settle()
        // Interrupting the alternatives search likewise leaves no loading flag or error.
        assertEquals(Triple(22L, false, null), lyrics.state.value.let { Triple(it.trackId, it.alternativesLoading, it.alternativesError) })
        // Other versions asked for while an online song's Netease lyrics load cancel that fetch and its loading.
        val bloom = track(23, "Static Bloom", "Velvet Circuit", "Neon Fields", 241_000).copy(uri = "cydario://netease/song/303", format = "ONLINE")
        lyrics.prepareNetease(bloom, "303")
        lyrics.searchAlternatives()
        settle()
        // The fetch's loading flag is cleared, and the alternatives list starts with the netease
        // entry.
        assertEquals(false to "netease:303", lyrics.state.value.let { it.loading to it.alternatives.firstOrNull()?.key })
    }

    @Test
    fun cachedLinesWithoutATranslationReadBackAsNull() = runBlocking {
        val paper = track(24, "Paper Moon", "Aster Lane", "Night Trains", 214_000)
        // queryHash comes from a controller's state after prepare, so the inserted row carries the
        // key the next prepare looks up.
        val hash = controller().apply { prepare(paper) }.state.value.queryHash
        settle()
        // The stored JSON holds two lines and a translation list whose second entry is null.
        ServiceLocator.db.lyricsTranslationDao().upsert(LyricsTranslation(24, hash, "online-bilingual-kugou-lrclib-v1", "LRCLIB",
            """{"lyrics":"[00:12.00]Hold the paper moon up high\n[00:17.50]Every window wakes tonight","provider":"LRCLIB","translations":["把纸月亮高高举起",null]}""", 0))
        val cached = controller().apply { prepare(paper) }
        settle()
        // The null entry comes back as null in translatedLines.
        assertEquals(listOf("把纸月亮高高举起", null), cached.state.value.translatedLines)
    }

    companion object {
        /**
         * Each class starts its own hosts and stores them in the field in
         * OnlineLyricsProviderTest's companion.
         */
        @BeforeClass @JvmStatic fun start() { hosts = LyricsHosts().start() }

        @AfterClass @JvmStatic fun stop() { hosts.stop() }
    }
}
