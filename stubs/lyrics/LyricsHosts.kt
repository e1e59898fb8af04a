/*
 * Stand-in for the fixed HTTPS hosts that the lyrics, genre and artist code calls and that can't be
 * reached here: music.163.com, c.y.qq.com, lyrics.kugou.com, search.kuwo.cn, www.kuwo.cn, lrclib.net
 * and musicbrainz.org. One okhttp MockWebServer on 127.0.0.1:443 (loopback only) with its own
 * certificate for all those names (made by the JDK's keytool into target/) answers the paths and
 * fields that translation/, metadata/ and artist/ read, from the small catalogue below, with real
 * matching on each query. The JVM reaches it through -Djdk.net.hosts.file=stubs/lyrics/hosts
 * (surefire's argLine); start() makes HttpsURLConnection trust its certificate.
 * KuGou's payload key is hidden in the app and unknown here too: downloads are sealed with this
 * stand-in's own key, so the app can't read them and moves on, as it would against the real host.
 * Start alone: see README ("Stand-ins").
 */
package stubs.lyrics

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import java.util.zip.DeflaterOutputStream
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class LyricsHosts : Dispatcher() {
    class Song(val id: Long, val title: String, val artist: String, val album: String, val seconds: Int, val lines: List<Triple<Long, String, String>>)
    class Artist(val id: Long, val mbid: String, val name: String, val type: String, val area: String, val begin: String, val intro: String, val tags: List<Pair<String, Int>>)

    val songs = listOf(
        Song(301, "Paper Moon", "Aster Lane", "Night Trains", 214, listOf(
            Triple(12_000L, "Hold the paper moon up high", "把纸月亮高高举起"),
            Triple(17_500L, "Every window wakes tonight", "今夜每扇窗都醒来"),
            Triple(23_000L, "We fold the dark in two", "我们把黑夜对折"),
            Triple(28_400L, "And let the morning through", "让清晨穿过"),
        )),
        Song(302, "Harbor Lights", "Aster Lane", "Night Trains", 198, listOf(
            Triple(9_000L, "Harbor lights are calling", "港口的灯在呼唤"),
            Triple(14_200L, "Ships without a name", "没有名字的船"),
            Triple(19_800L, "Carry me home again", "再带我回家"),
        )),
        Song(303, "Static Bloom", "Velvet Circuit", "Neon Fields", 241, listOf(
            Triple(5_000L, "ノイズの花が咲く", "噪音之花盛开"),
            Triple(10_500L, "Static in the bloom", "花开中的静电"),
            Triple(16_000L, "光る回路の夢", "发光电路的梦"),
        )),
    )
    val artists = listOf(
        Artist(41, "7f1c0a52-1d1e-4c55-9a5e-5a3c1f0e4101", "Aster Lane", "Group", "Canada", "2011",
            "Aster Lane 是一支来自温哥华的独立摇滚乐队，以梦幻的吉他音色著称。", listOf("indie rock" to 4, "dream pop" to 2)),
        Artist(42, "2b8e6f14-93a7-4d0b-8c61-0e9d2a7c4202", "Velvet Circuit", "Person", "Japan", "2015",
            "", listOf("electronic" to 5, "synthpop" to 2)),
    )

    /** Hosts named here answer every request with HTTP 500; only a test sets it. */
    val failing: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())
    private val server = MockWebServer()

    fun start(): LyricsHosts {
        val context = sslContext()
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.useHttps(context.socketFactory, false)
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        return this
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val host = request.getHeader("Host").orEmpty().substringBefore(':')
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        if (host in failing) return MockResponse().setResponseCode(500)
        val q = { name: String -> url.queryParameter(name).orEmpty() }
        val body: Any? = when (host + url.encodedPath) {
            "music.163.com/api/search/get" -> if (q("type") == "100") {
                JSONObject().put("result", JSONObject().put("artists", JSONArray(artists.filter { matches(q("s"), it.name) > 0 }.map { a ->
                    JSONObject().put("id", a.id).put("name", a.name).put("picUrl", "https://music.163.com/stand-in/artist/${a.id}.png").put("briefDesc", "")
                })))
            } else {
                JSONObject().put("result", JSONObject().put("songs", JSONArray(search(q("s")).map { s ->
                    JSONObject().put("id", s.id).put("name", s.title).put("duration", s.seconds * 1000L)
                        .put("artists", JSONArray().put(JSONObject().put("name", s.artist)))
                })))
            }
            "music.163.com/api/song/lyric" -> songs.firstOrNull { it.id.toString() == q("id") }?.let { s ->
                JSONObject().put("lrc", JSONObject().put("lyric", lrc(s, 0, false))).put("tlyric", JSONObject().put("lyric", lrc(s, 0, true)))
            }
            "music.163.com/api/artist/introduction" -> artists.firstOrNull { it.id.toString() == q("id") }?.let { a ->
                JSONObject().put("briefDesc", "").put("introduction", JSONArray().apply {
                    if (a.intro.isNotBlank()) put(JSONObject().put("ti", "${a.name}简介").put("txt", a.intro))
                })
            }
            "c.y.qq.com/soso/fcgi-bin/client_search_cp" -> JSONObject().put("data", JSONObject().put("song", JSONObject().put("list", JSONArray(search(q("w")).map { s ->
                JSONObject().put("songname", s.title).put("interval", s.seconds).put("songmid", "mid${s.id}").put("songid", s.id)
                    .put("singer", JSONArray().put(JSONObject().put("name", s.artist)))
            }))))
            // nobase64=1 answers the LRC text with brackets and colons as HTML entities.
            "c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg" -> songs.firstOrNull { "mid${it.id}" == q("songmid") }?.let { s ->
                JSONObject().put("lyric", lrc(s, 200, false).replace("[", "&#91;").replace("]", "&#93;").replace(":", "&#58;"))
            }
            "c.y.qq.com/qqmusic/fcgi-bin/lyric_download.fcg" -> {
                val form = request.body.readUtf8().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
                songs.firstOrNull { it.id.toString() == form["musicid"] }?.let { s ->
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><QrcInfos><LyricInfo LyricCount=\"1\">" +
                        "<contentts LyricType=\"4\"><![CDATA[${lrc(s, 200, true)}]]></contentts></LyricInfo></QrcInfos>"
                }
            }
            "lyrics.kugou.com/search" -> JSONObject().put("candidates", JSONArray(search(q("keyword")).map { s ->
                JSONObject().put("id", s.id.toString()).put("accesskey", "AK${s.id}").put("song", s.title).put("singer", s.artist)
                    .put("duration", s.seconds * 1000L).put("language", "英语")
            }))
            "lyrics.kugou.com/download" -> songs.firstOrNull { it.id.toString() == q("id") && "AK${it.id}" == q("accesskey") }?.let { s ->
                JSONObject().put("content", Base64.getEncoder().encodeToString(krc(s)))
            }
            // Kuwo's search answers a script-like text with single-quoted fields.
            "search.kuwo.cn/r.s" -> "try {var jsondata={'abslist':[" + search(q("all")).joinToString(",") { s ->
                "{'ARTIST':'${s.artist}','DURATION':'${s.seconds}','FORMATS':'MP3','MUSICRID':'MUSIC_${s.id}','NAME':'${s.title}'}"
            } + "]};} catch(e) {}"
            "www.kuwo.cn/openapi/v1/www/lyric/getlyric" -> songs.firstOrNull { it.id.toString() == q("musicId") }?.let { s ->
                JSONObject().put("data", JSONObject().put("lrclist", JSONArray(s.lines.flatMap { (t, o, tr) ->
                    listOf(o, tr).map { JSONObject().put("lineLyric", it).put("time", "%.2f".format(java.util.Locale.ROOT, (t + 400) / 1000.0)) }
                })))
            }
            "lrclib.net/api/search" -> JSONArray(songs.filter { matches(q("track_name"), it.title) == 2 && matches(q("artist_name"), it.artist) == 2 }.map { s ->
                JSONObject().put("id", s.id).put("trackName", s.title).put("artistName", s.artist).put("albumName", s.album)
                    .put("duration", s.seconds.toDouble()).put("syncedLyrics", s.lines.joinToString("\n") { (t, o, tr) -> "${stamp(t + 600)}$o\n${stamp(t + 600)}$tr" })
            })
            "musicbrainz.org/ws/2/artist/" -> {
                val name = field(q("query"), "artist")
                JSONObject().put("artists", JSONArray(artists.filter { matches(name, it.name) > 0 }.map { a ->
                    mbArtist(a).put("score", if (matches(name, a.name) == 2) 100 else 80)
                }))
            }
            "musicbrainz.org/ws/2/recording/" -> {
                val title = field(q("query"), "recording")
                val artist = field(q("query"), "artist")
                JSONObject().put("recordings", JSONArray(songs.filter { matches(title, it.title) > 0 && matches(artist, it.artist) > 0 }.map { s ->
                    JSONObject().put("id", "rec-${s.id}").put("title", s.title).put("score", 50 * (matches(title, s.title) + matches(artist, s.artist)) / 2)
                        .put("artist-credit", JSONArray().put(JSONObject().put("name", s.artist)))
                }))
            }
            else -> when {
                url.encodedPath.startsWith("/stand-in/artist/") && host == "music.163.com" -> return picture(url.encodedPath)
                host == "musicbrainz.org" && url.encodedPath.startsWith("/ws/2/") -> mbDetail(url.pathSegments)
                else -> null
            }
        }
        return if (body == null) MockResponse().setResponseCode(404) else MockResponse().setBody(body.toString())
    }

    /** 2 when the normalized query equals the name, 1 when one holds the other, else 0. */
    private fun matches(query: String, name: String): Int {
        val a = norm(query)
        val b = norm(name)
        return if (a.isEmpty()) 0 else if (a == b) 2 else if (a in b || b in a) 1 else 0
    }

    /** Keyword search over title, artist and album: any word hits, the most words first. */
    private fun search(keyword: String): List<Song> {
        val words = keyword.lowercase().split(' ').filter { it.isNotBlank() }
        return songs.map { s -> s to words.count { it in "${s.title} ${s.artist} ${s.album}".lowercase() } }
            .filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
    }

    /** Each source keeps its own timing of a song, shifted by offsetMs. */
    private fun lrc(s: Song, offsetMs: Long, translated: Boolean) =
        s.lines.joinToString("\n") { (t, o, tr) -> stamp(t + offsetMs) + if (translated) tr else o }

    private fun stamp(ms: Long) = "[%02d:%02d.%02d]".format(java.util.Locale.ROOT, ms / 60_000, ms / 1000 % 60, ms % 1000 / 10)

    private fun krc(s: Song): ByteArray {
        val language = JSONObject().put("content", JSONArray().put(JSONObject().put("type", 1)
            .put("lyricContent", JSONArray(s.lines.map { JSONArray().put(it.third) }))))
        val text = "[language:${Base64.getEncoder().encodeToString(language.toString().toByteArray())}]\n" +
            s.lines.joinToString("\n") { (t, o, _) -> "[$t,5000]<0,5000,0>$o" }
        val packed = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(text.toByteArray()) } }.toByteArray()
        return "krc1".toByteArray() + ByteArray(packed.size) { (packed[it].toInt() xor OWN_KEY[it % OWN_KEY.size].toInt()).toByte() }
    }

    private fun field(query: String, name: String) = Regex("$name:\"([^\"]*)\"").find(query)?.groupValues?.get(1).orEmpty()

    private fun mbArtist(a: Artist) = JSONObject().put("id", a.mbid).put("name", a.name).put("type", a.type)
        .put("area", JSONObject().put("name", a.area)).put("life-span", JSONObject().put("begin", a.begin))
        .put("tags", JSONArray(a.tags.map { (n, c) -> JSONObject().put("name", n).put("count", c) }))

    /** /ws/2/artist/{mbid} and /ws/2/recording/rec-{id} with inc=genres+tags: a recording has its artist's genres. */
    private fun mbDetail(path: List<String>): JSONObject? {
        val artist = when (path.getOrNull(2)) {
            "artist" -> artists.firstOrNull { it.mbid == path.getOrNull(3) }
            "recording" -> songs.firstOrNull { "rec-${it.id}" == path.getOrNull(3) }?.let { s -> artists.firstOrNull { it.name == s.artist } }
            else -> null
        } ?: return null
        return JSONObject().put("id", path[3]).put("genres", JSONArray(artist.tags.map { (n, c) -> JSONObject().put("name", n).put("count", c) }))
    }

    /** A plain square per artist, so the picture URL the profile gives shows something. */
    private fun picture(path: String): MockResponse {
        val id = path.substringAfterLast('/').substringBefore('.').toLongOrNull() ?: 0L
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0x30 + (id * 53 % 160).toInt(), 0x60, 0xA0); fillRect(0, 0, 64, 64); dispose() }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
    }

    private fun norm(value: String) = value.lowercase().replace(Regex("[\\s\\p{Punct}]+"), "")

    companion object {
        val HOSTS = listOf("music.163.com", "c.y.qq.com", "lyrics.kugou.com", "search.kuwo.cn", "www.kuwo.cn", "lrclib.net", "musicbrainz.org")
        private val OWN_KEY = "stand-in own key".toByteArray()
        private val PASSWORD = "stand-in".toCharArray()

        /** A key and certificate for every host, made once by keytool. */
        private fun sslContext(): SSLContext {
            val file = File("target/lyrics-stand-in.p12")
            if (!file.exists()) {
                file.parentFile.mkdirs()
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val done = ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=lyrics stand-in", "-ext", "SAN=" + HOSTS.joinToString(",") { "dns:$it" }, "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", file.path, "-storepass", String(PASSWORD), "-keypass", String(PASSWORD))
                    .inheritIO().start().waitFor()
                check(done == 0) { "keytool failed" }
            }
            val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }
            val trusted = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stand-in", keys.getCertificate("stand-in")) }
            return SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers,
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }.trustManagers, null)
            }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            LyricsHosts().start()
            println("Lyrics hosts stand-in on https://127.0.0.1:443 for ${HOSTS.joinToString()}")
            Thread.currentThread().join()
        }
    }
}
