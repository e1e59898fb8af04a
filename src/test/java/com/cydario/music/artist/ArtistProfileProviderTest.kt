package com.cydario.music.artist

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import stubs.lyrics.LyricsHosts

// Conscrypt as the first provider breaks the JDK's own TLS client, which these hosts need.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class ArtistProfileProviderTest {
    @Test
    fun profileHasPictureAndIntroductionOrMusicBrainzFacts() = runBlocking {
        val hosts = LyricsHosts().start()
        try {
            val profiles = ArtistProfileProvider()
            val aster = profiles.get("aster lane", null)
            assertEquals(ArtistProfile("Aster Lane", "https://music.163.com/stand-in/artist/41.png",
                "Aster Lane 是一支来自温哥华的独立摇滚乐队，以梦幻的吉他音色著称。", "网易云音乐"), aster)
            // No introduction on the music service: the facts come from MusicBrainz.
            val velvet = profiles.get("Velvet Circuit", null)
            assertEquals("Velvet Circuit 是来自 Japan 的音乐人。 开始活跃于 2015。 相关风格：electronic、synthpop。", velvet.introduction)
            assertEquals("MusicBrainz" to "https://music.163.com/stand-in/artist/42.png", velvet.source to velvet.avatarUrl)
            assertEquals(velvet, profiles.peek("velvet circuit"))
        } finally {
            hosts.stop()
        }
    }
}
