package com.cydario.music.metadata

import com.cydario.music.ServiceLocator
import com.cydario.music.artist.ArtistProfile
import com.cydario.music.artist.ArtistProfileProvider
import com.cydario.music.translation.OnlineLyricsProviderTest.Companion.track
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import stubs.lyrics.LyricsHosts

// Conscrypt as the first provider breaks the JDK's own TLS client, which these hosts need.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class OnlineMetadataTest {
    @Test
    fun tracksWithoutGenreGetTheirGenreFromMusicBrainz() = runBlocking {
        val tracks = ServiceLocator.db.trackDao()
        tracks.upsertAll(listOf(
            track(11, "Paper Moon", "Aster Lane", "Night Trains", 214_000),
            track(12, "Static Bloom", "Velvet Circuit", "Neon Fields", 241_000),
            track(13, "Harbor Lights", "Aster Lane", "Night Trains", 198_000).copy(genre = "Jazz"),
        ))
        val result = ServiceLocator.repository.classifyMissingGenres { _, _, _ -> }
        assertEquals(2, result.updatedTracks)
        assertEquals(mapOf("Paper Moon" to "摇滚", "Static Bloom" to "电子", "Harbor Lights" to "Jazz"),
            tracks.observeAll().first().associate { it.title to it.genre })
    }

    @Test
    fun profileHasPictureAndIntroductionOrMusicBrainzFacts() = runBlocking {
        val profiles = ArtistProfileProvider()
        val aster = profiles.get("aster lane", null)
        assertEquals(ArtistProfile("Aster Lane", "https://music.163.com/stand-in/artist/41.png",
            "Aster Lane 是一支来自温哥华的独立摇滚乐队，以梦幻的吉他音色著称。", "网易云音乐"), aster)
        // No introduction on the music service: the facts come from MusicBrainz.
        val velvet = profiles.get("Velvet Circuit", null)
        assertEquals("Velvet Circuit 是来自 Japan 的音乐人。 开始活跃于 2015。 相关风格：electronic、synthpop。", velvet.introduction)
        assertEquals("MusicBrainz" to "https://music.163.com/stand-in/artist/42.png", velvet.source to velvet.avatarUrl)
        assertEquals(velvet, profiles.peek("velvet circuit"))
    }

    companion object {
        lateinit var hosts: LyricsHosts

        @BeforeClass @JvmStatic fun start() { hosts = LyricsHosts().start() }

        @AfterClass @JvmStatic fun stop() { hosts.stop() }
    }
}
