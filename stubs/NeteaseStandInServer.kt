/*
 * Stand-in for the Netease-compatible music API server that the app's default address
 * (http://localhost:3000) points at. That server can't be had here, so this one answers the paths
 * the app calls from its own small catalogue built at start: real searches over it, playlists,
 * likes, album subscriptions and listen-together rooms kept in memory, playback URLs serving WAV
 * tones as long as the songs, generated PNG covers and lyrics. Sign-in is a plain stand-in: a QR
 * session is confirmed on the poll after the first, and an SMS code it "sent" (logged, and kept in
 * [sentCodes]) logs in; either issues a MUSIC_U cookie that the account calls check.
 * Nobody is ever a VIP here, so lossless and Hi-Res grants are refused.
 *
 * Started by tests on a free port, or alone (README): listens on localhost:3000 by default.
 */
package stubs

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.sin
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class NeteaseStandInServer {
    class Artist(val id: Long, val name: String, val brief: String)
    class Album(val id: Long, val name: String, val artist: Artist, val publishTime: Long)
    class Song(val id: Long, val name: String, val album: Album, val durationMs: Long)
    class User(val id: Long, val nickname: String, var likedPlaylistId: Long = 0)
    class Playlist(val id: Long, var name: String, val ownerId: Long, val tracks: MutableList<Long>, var description: String = "", val specialType: Int = 0) {
        var coverUrl: String? = null
        var privacy = 0
    }
    class Room(val id: String, val creatorId: Long) {
        val users = linkedSetOf(creatorId)
        val playlist = mutableListOf<Long>()
        var version = 0L
        var songId = 0L
        var playing = false
        var progressMs = 0L
        val commands = mutableListOf<JSONObject>()
    }

    private val server = MockWebServer()
    private val lock = Any()
    private var nextId = 600L

    val artists = listOf(
        Artist(101, "Lumen Harbor", "A harbour-town trio playing slow synth pop."),
        Artist(102, "Quiet Arcade", "Chiptune melodies over soft drums."),
        Artist(103, "Velvet Static", "Shoegaze guitars and warm tape noise."),
    )
    val albums = listOf(
        Album(201, "Harbor Lights", artists[0], 1_600_000_000_000),
        Album(202, "Tide Tables", artists[0], 1_640_000_000_000),
        Album(203, "Arcade Dawn", artists[1], 1_650_000_000_000),
        Album(204, "Static Bloom", artists[2], 1_700_000_000_000),
    )
    val songs = mutableListOf(
        Song(301, "Harbor Lights", albums[0], 181_000),
        Song(302, "Night Ferry", albums[0], 203_000),
        Song(303, "Paper Lanterns", albums[0], 175_000),
        Song(304, "Low Tide", albums[1], 242_000),
        Song(305, "Arcade Dawn", albums[2], 158_000),
        Song(306, "Pixel Rain", albums[2], 166_000),
        Song(307, "Static Bloom", albums[3], 221_000),
        Song(308, "Velvet Hum", albums[3], 199_000),
    )
    private val editors = User(9001, "Stand-in Editors")
    val users = mutableMapOf(editors.id to editors)
    val playlists = mutableMapOf(
        401L to Playlist(401, "Evening Drift", editors.id, mutableListOf(301, 304, 306), "Slow songs for late hours."),
        402L to Playlist(402, "Bright Mornings", editors.id, mutableListOf(302, 305, 307), "Songs to wake up to."),
    )
    /** The code last "sent" by SMS to each phone number. */
    val sentCodes = mutableMapOf<String, String>()
    val rooms = mutableMapOf<String, Room>()
    private val phoneUsers = mutableMapOf<String, Long>()
    private val sessions = mutableMapOf<String, Long>()
    private val qrPolls = mutableMapOf<String, Int>()
    private val subscribedPlaylists = mutableMapOf<Long, MutableSet<Long>>()
    private val subscribedAlbums = mutableMapOf<Long, MutableSet<Long>>()
    private val recent = mutableMapOf<Long, MutableList<Pair<Long, Long>>>()
    private val covers = mutableMapOf<String, ByteArray>()
    private val roomOfUser = mutableMapOf<Long, String>()

    /** The QR sign-in gives this account; each phone number gets its own. */
    val qrUser = newUser("Stand-in Listener")

    val baseUrl: String get() = server.url("/").toString().trimEnd('/')

    fun start(port: Int = 0): NeteaseStandInServer = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
                runCatching { handle(request) }.getOrElse { reply(500, JSONObject().put("message", it.toString())) }
            }
        }
        server.start(InetAddress.getByName("localhost"), port)
    }

    fun shutdown() = server.shutdown()

    private fun newUser(nickname: String): User {
        val user = User(1000L + users.size, nickname)
        users[user.id] = user
        val liked = Playlist(nextId++, "${nickname}喜欢的音乐", user.id, mutableListOf(), specialType = 5)
        playlists[liked.id] = liked
        user.likedPlaylistId = liked.id
        return user
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (path.startsWith("/audio/")) return audio(path.removePrefix("/audio/").substringBefore('.').toLong())
        if (path.startsWith("/cover/")) {
            val bytes = covers[path] ?: png(path.hashCode())
            return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(bytes))
        }
        val contentType = request.getHeader("Content-Type").orEmpty()
        val body = request.body.readByteArray()
        val form = if (contentType.startsWith("application/x-www-form-urlencoded")) {
            "http://form/?${String(body)}".toHttpUrl()
        } else null
        val p = { name: String -> url.queryParameter(name) ?: form?.queryParameter(name) }
        val user = request.getHeader("Cookie")?.let { Regex("MUSIC_U=([^;\\s]+)").find(it)?.groupValues?.get(1) }
            ?.let { sessions[it] }?.let { users[it] }
        if (path in LOGGED_IN_PATHS && user == null) return fail(301, "需要登录")
        return when (path) {
            "/inner/version" -> ok(JSONObject().put("data", JSONObject().put("version", "stand-in 1.0")))
            "/captcha/sent" -> {
                val code = (1000..9999).random().toString()
                sentCodes[p("phone")!!] = code
                println("stand-in SMS to +${p("ctcode")} ${p("phone")}: $code")
                ok(JSONObject().put("data", true))
            }
            "/captcha/verify" -> if (checkCode(p)) ok(JSONObject().put("data", true)) else fail(503, "验证码错误")
            "/login/cellphone" -> {
                if (!checkCode(p)) return fail(503, "验证码错误")
                val phone = p("phone")!!
                sentCodes.remove(phone)
                val account = users[phoneUsers.getOrPut(phone) { newUser("Listener ${phone.takeLast(4)}").id }]!!
                ok(JSONObject().put("cookie", login(account)).put("profile", profile(account)))
            }
            "/login/qr/key" -> {
                val key = UUID.randomUUID().toString()
                qrPolls[key] = 0
                ok(JSONObject().put("data", JSONObject().put("code", 200).put("unikey", key)))
            }
            "/login/qr/create" -> ok(JSONObject().put("data", JSONObject().put("qrurl", "$baseUrl/login?codekey=${p("key")}").put("qrimg", "")))
            "/login/qr/check" -> {
                val polls = qrPolls[p("key")] ?: return ok(JSONObject().put("code", 800).put("message", "二维码已过期"))
                qrPolls[p("key")!!] = polls + 1
                // This stub answers 802 on the first poll and 803 after it, so it never sends 801.
                // The real service sends 801 while the QR code is still unscanned.
                if (polls == 0) ok(JSONObject().put("code", 802).put("message", "待确认"))
                else ok(JSONObject().put("code", 803).put("message", "授权登录成功").put("cookie", login(qrUser)))
            }
            "/login/status" -> ok(JSONObject().put("data", JSONObject().put("code", 200).put("profile", user?.let(::profile) ?: JSONObject.NULL)))
            "/logout" -> {
                sessions.values.removeAll { it == user?.id }
                ok(JSONObject())
            }
            "/cloudsearch" -> search(p("keywords").orEmpty().lowercase(), p("type") ?: "1", p("limit")?.toInt() ?: 30, p("offset")?.toInt() ?: 0)
            "/song/detail" -> {
                val found = p("ids").orEmpty().split(',').mapNotNull { id -> songs.find { it.id.toString() == id.trim() } }
                ok(JSONObject().put("songs", JSONArray(found.map(::songJson))).put("privileges", JSONArray(found.map(::privilege))))
            }
            "/lyric" -> {
                val song = songs.find { it.id.toString() == p("id") } ?: return fail(404, "歌曲不存在")
                val lrc = "[00:00.00]${song.name}\n[00:05.00]${song.album.artist.name}\n[00:10.00]${song.album.name}\n"
                ok(JSONObject().put("lrc", JSONObject().put("version", 1).put("lyric", lrc)).put("tlyric", JSONObject().put("lyric", "")))
            }
            "/song/url/v1" -> {
                val song = songs.find { it.id.toString() == p("id") }
                val level = p("level") ?: "standard"
                val item = JSONObject().put("id", p("id")?.toLongOrNull() ?: 0).put("expi", 1200)
                when {
                    song == null -> item.put("url", JSONObject.NULL).put("fee", 0)
                    level in VIP_LEVELS -> item.put("url", JSONObject.NULL).put("fee", 1)
                    else -> item.put("url", "$baseUrl/audio/${song.id}.wav?level=$level").put("type", "wav").put("level", level).put("fee", 0)
                }
                ok(JSONObject().put("data", JSONArray().put(item)))
            }
            "/recommend/songs" -> ok(JSONObject().put("data", JSONObject().put("dailySongs", JSONArray(songs.shuffled().take(5).map(::songJson)))))
            "/recommend/resource" -> ok(JSONObject().put("recommend", JSONArray(editorPlaylists().map(::playlistJson))))
            "/personal_fm" -> ok(JSONObject().put("data", JSONArray(songs.shuffled().take(3).map(::songJson))))
            "/top/song" -> ok(JSONObject().put("data", JSONArray(songs.map(::songJson))))
            "/top/playlist" -> ok(JSONObject().put("playlists", JSONArray(editorPlaylists().map(::playlistJson))).put("more", false))
            "/scrobble" -> {
                val list = recent.getOrPut(user!!.id) { mutableListOf() }
                list.removeAll { it.first == p("id")?.toLong() }
                list.add(0, p("id")!!.toLong() to System.currentTimeMillis())
                ok(JSONObject())
            }
            "/record/recent/song" -> {
                val list = recent[user!!.id].orEmpty().mapNotNull { (id, time) ->
                    songs.find { it.id == id }?.let { JSONObject().put("playTime", time).put("data", songJson(it)) }
                }
                ok(JSONObject().put("data", JSONObject().put("total", list.size).put("list", JSONArray(list))))
            }
            "/user/playlist" -> {
                val uid = p("uid")!!.toLong()
                val own = playlists.values.filter { it.ownerId == uid }.sortedBy { it.specialType != 5 }
                val all = own + subscribedPlaylists[uid].orEmpty().mapNotNull { playlists[it] }
                ok(page(all.map(::playlistJson), p, "playlist").put("more", false))
            }
            "/playlist/detail" -> {
                val playlist = playlists[p("id")?.toLongOrNull()] ?: return fail(404, "歌单不存在")
                ok(JSONObject().put("playlist", playlistJson(playlist).put("trackIds", JSONArray(playlist.tracks.map { JSONObject().put("id", it) }))))
            }
            "/playlist/track/all" -> {
                val playlist = playlists[p("id")?.toLongOrNull()] ?: return fail(404, "歌单不存在")
                val found = playlist.tracks.mapNotNull { id -> songs.find { it.id == id } }
                ok(page(found.map(::songJson), p, "songs").put("privileges", JSONArray(found.map(::privilege))))
            }
            "/likelist" -> ok(JSONObject().put("ids", JSONArray(playlists[users[p("uid")?.toLongOrNull()]?.likedPlaylistId]?.tracks.orEmpty())))
            "/like" -> {
                val id = p("id")?.toLongOrNull()?.takeIf { id -> songs.any { it.id == id } } ?: return fail(404, "歌曲不存在")
                val liked = playlists[user!!.likedPlaylistId]!!.tracks
                liked.remove(id)
                if (p("like") != "false") liked.add(0, id)
                ok(JSONObject().put("playlistId", user.likedPlaylistId))
            }
            "/playlist/create" -> {
                val name = p("name").orEmpty().ifBlank { return fail(400, "歌单名称不能为空") }
                val playlist = Playlist(nextId++, name, user!!.id, mutableListOf()).apply { privacy = p("privacy")?.toIntOrNull() ?: 0 }
                playlists[playlist.id] = playlist
                ok(JSONObject().put("id", playlist.id).put("playlist", playlistJson(playlist)))
            }
            "/playlist/delete", "/playlist/update", "/playlist/tracks", "/playlist/cover/update" -> {
                val playlist = playlists[(p("id") ?: p("pid"))?.toLongOrNull()] ?: return fail(404, "歌单不存在")
                if (playlist.ownerId != user!!.id) return fail(403, "无权修改该歌单")
                when (path) {
                    "/playlist/delete" -> if (playlist.specialType == 5) return fail(400, "不能删除喜欢的音乐") else playlists.remove(playlist.id)
                    "/playlist/update" -> {
                        playlist.name = p("name").orEmpty().ifBlank { playlist.name }
                        playlist.description = p("desc").orEmpty()
                    }
                    "/playlist/tracks" -> {
                        val ids = p("tracks").orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }
                        if (ids.any { id -> songs.none { it.id == id } }) return fail(404, "歌曲不存在")
                        if (p("op") == "add") ids.filterNot(playlist.tracks::contains).let { playlist.tracks.addAll(0, it) }
                        else playlist.tracks.removeAll(ids)
                    }
                    else -> {
                        val image = imagePart(request, body) ?: return fail(400, "缺少图片")
                        val coverPath = "/cover/upload/${playlist.id}-${covers.size}.png"
                        covers[coverPath] = image
                        playlist.coverUrl = baseUrl + coverPath
                        return ok(JSONObject().put("data", JSONObject().put("url", playlist.coverUrl)))
                    }
                }
                ok(JSONObject())
            }
            "/playlist/subscribe" -> {
                val playlist = playlists[p("id")?.toLongOrNull()] ?: return fail(404, "歌单不存在")
                if (playlist.ownerId == user!!.id) return fail(400, "不能收藏自己的歌单")
                val set = subscribedPlaylists.getOrPut(user.id) { mutableSetOf() }
                if (p("t") == "1") set += playlist.id else set -= playlist.id
                ok(JSONObject())
            }
            "/album" -> {
                val album = albums.find { it.id.toString() == p("id") } ?: return fail(404, "专辑不存在")
                ok(JSONObject().put("album", albumJson(album)).put("songs", JSONArray(songs.filter { it.album == album }.map(::songJson))))
            }
            "/album/sub" -> {
                val album = albums.find { it.id.toString() == p("id") } ?: return fail(404, "专辑不存在")
                val set = subscribedAlbums.getOrPut(user!!.id) { mutableSetOf() }
                if (p("t") == "1") set += album.id else set -= album.id
                ok(JSONObject())
            }
            "/album/sublist" -> {
                val subscribed = albums.filter { it.id in subscribedAlbums[user!!.id].orEmpty() }
                ok(page(subscribed.map(::albumJson), p, "data").put("hasMore", false))
            }
            "/artists", "/artist/album", "/artist/songs" -> {
                val artist = artists.find { it.id.toString() == p("id") } ?: return fail(404, "艺人不存在")
                val own = songs.filter { it.album.artist == artist }
                when (path) {
                    "/artists" -> ok(JSONObject().put("artist", artistJson(artist)).put("hotSongs", JSONArray(own.take(2).map(::songJson))))
                    "/artist/album" -> ok(JSONObject().put("hotAlbums", JSONArray(albums.filter { it.artist == artist }.map(::albumJson))))
                    else -> ok(page(own.map(::songJson), p, "songs").put("more", false))
                }
            }
            else -> if (path.startsWith("/listentogether/")) listenTogether(path.removePrefix("/listentogether/"), user!!, p)
            else fail(404, "stand-in has no $path")
        }
    }

    private fun checkCode(p: (String) -> String?) = p("captcha") != null && sentCodes[p("phone")] == p("captcha")

    private fun login(user: User): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = user.id
        return "MUSIC_U=$token; Path=/"
    }

    private fun editorPlaylists() = playlists.values.filter { it.ownerId == editors.id }

    private fun search(keywords: String, type: String, limit: Int, offset: Int): MockResponse {
        fun <T> slice(all: List<T>) = all.drop(offset).take(limit)
        val result = JSONObject()
        when (type) {
            "10" -> albums.filter { keywords in it.name.lowercase() || keywords in it.artist.name.lowercase() }
                .let { result.put("albums", JSONArray(slice(it).map(::albumJson))).put("albumCount", it.size) }
            "100" -> artists.filter { keywords in it.name.lowercase() }
                .let { result.put("artists", JSONArray(slice(it).map(::artistJson))).put("artistCount", it.size) }
            else -> songs.filter { s -> listOf(s.name, s.album.name, s.album.artist.name).any { keywords in it.lowercase() } }
                .let { result.put("songs", JSONArray(slice(it).map(::songJson))).put("songCount", it.size) }
        }
        return ok(JSONObject().put("result", result))
    }

    private fun listenTogether(action: String, user: User, p: (String) -> String?): MockResponse {
        if (action == "room/create") {
            val room = Room(UUID.randomUUID().toString().take(8), user.id)
            rooms[room.id] = room
            roomOfUser[user.id] = room.id
            return ok(roomJson(room))
        }
        if (action == "status") {
            val room = rooms[roomOfUser[user.id]] ?: return ok(JSONObject().put("data", JSONObject().put("inRoom", false)))
            return ok(roomJson(room).apply { getJSONObject("data").put("inRoom", true) })
        }
        val room = rooms[p("roomId")] ?: return fail(404, "房间不存在")
        when (action) {
            "room/check" -> return ok(roomJson(room))
            "accept" -> {
                if (p("inviterId") != room.creatorId.toString()) return fail(400, "邀请人不符")
                room.users += user.id
                roomOfUser[user.id] = room.id
                return ok(roomJson(room))
            }
        }
        if (user.id !in room.users) return fail(403, "不在房间中")
        when (action) {
            "heatbeat" -> {
                room.playing = p("playStatus") == "PLAY"
                room.progressMs = p("progress")?.toLongOrNull() ?: 0
            }
            "play/command" -> {
                val command = JSONObject(p("commandInfo")!!)
                room.commands += command
                room.songId = command.optLong("targetSongId")
                room.playing = command.optString("playStatus") == "PLAY"
                room.progressMs = command.optLong("progress")
            }
            "sync/list/command" -> {
                room.playlist.clear()
                room.playlist += p("displayList").orEmpty().split(',').mapNotNull { it.toLongOrNull() }
                room.version = p("version")?.toLongOrNull() ?: (room.version + 1)
            }
            "sync/playlist/get" -> {
                val result = room.playlist.mapNotNull { id -> songs.find { it.id == id } }.map { JSONObject().put("songInfo", songJson(it)) }
                val list = JSONObject().put("displayList", JSONObject().put("result", JSONArray(result))).put("version", room.version)
                return ok(JSONObject().put("data", JSONObject().put("playlist", list)))
            }
            "end" -> {
                // The host ends the room for everyone; a guest only leaves it.
                if (user.id == room.creatorId) {
                    rooms.remove(room.id)
                    roomOfUser.values.removeAll { it == room.id }
                } else {
                    room.users -= user.id
                    roomOfUser.remove(user.id)
                }
            }
            else -> return fail(404, "stand-in has no /listentogether/$action")
        }
        return ok(JSONObject())
    }

    private fun roomJson(room: Room) = JSONObject().put(
        "data",
        JSONObject().put(
            "roomInfo",
            JSONObject().put("roomId", room.id).put("creatorId", room.creatorId.toString())
                .put("roomUsers", JSONArray(room.users.mapNotNull { users[it] }.map { JSONObject().put("userId", it.id.toString()).put("nickname", it.nickname) })),
        ),
    )

    private fun page(items: List<JSONObject>, p: (String) -> String?, key: String): JSONObject {
        val offset = p("offset")?.toIntOrNull() ?: 0
        val limit = p("limit")?.toIntOrNull() ?: 30
        return JSONObject().put(key, JSONArray(items.drop(offset).take(limit)))
    }

    private fun imagePart(request: RecordedRequest, body: ByteArray): ByteArray? {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.ifBlank { null } ?: return null
        MultipartReader(Buffer().write(body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: return null
                if (part.headers["Content-Disposition"]?.contains("name=\"imgFile\"") == true) return part.body.readByteArray()
            }
        }
    }

    private fun profile(user: User) = JSONObject().put("userId", user.id).put("nickname", user.nickname)
        .put("avatarUrl", "$baseUrl/cover/user/${user.id}.png").put("vipType", 0)

    private fun songJson(song: Song) = JSONObject().put("id", song.id).put("name", song.name).put("dt", song.durationMs).put("fee", 8)
        .put("ar", JSONArray().put(JSONObject().put("id", song.album.artist.id).put("name", song.album.artist.name)))
        .put("al", JSONObject().put("id", song.album.id).put("name", song.album.name).put("picUrl", "$baseUrl/cover/album/${song.album.id}.png"))

    private fun privilege(song: Song) = JSONObject().put("id", song.id).put("st", 0).put("fee", 8)

    private fun albumJson(album: Album) = JSONObject().put("id", album.id).put("name", album.name)
        .put("artist", artistJson(album.artist)).put("picUrl", "$baseUrl/cover/album/${album.id}.png")
        .put("publishTime", album.publishTime).put("size", songs.count { it.album == album }).put("description", "${album.name} by ${album.artist.name}")

    private fun artistJson(artist: Artist) = JSONObject().put("id", artist.id).put("name", artist.name).put("briefDesc", artist.brief)
        .put("picUrl", "$baseUrl/cover/artist/${artist.id}.png").put("musicSize", songs.count { it.album.artist == artist })
        .put("albumSize", albums.count { it.artist == artist })

    private fun playlistJson(playlist: Playlist) = JSONObject().put("id", playlist.id).put("name", playlist.name)
        .put("coverImgUrl", playlist.coverUrl ?: "$baseUrl/cover/playlist/${playlist.id}.png").put("trackCount", playlist.tracks.size)
        .put("description", playlist.description).put("specialType", playlist.specialType).put("privacy", playlist.privacy)
        .put("creator", users[playlist.ownerId]?.let { JSONObject().put("userId", it.id).put("nickname", it.nickname) })

    private fun ok(json: JSONObject) = reply(200, json.apply { if (!has("code")) put("code", 200) })

    private fun fail(code: Int, message: String) = reply(if (code in 400..599) code else 200, JSONObject().put("code", code).put("message", message))

    private fun reply(status: Int, json: JSONObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString())

    /** A sine tone as long as the song, whose pitch depends on the song, as 16-bit mono PCM WAV. */
    private fun audio(songId: Long): MockResponse {
        val rate = 22_050
        val song = songs.find { it.id == songId } ?: return fail(404, "歌曲不存在")
        val samples = (rate * song.durationMs / 1000).toInt()
        val out = ByteArrayOutputStream()
        fun le(value: Int, bytes: Int) = repeat(bytes) { out.write((value shr (8 * it)) and 0xFF) }
        out.write("RIFF".toByteArray()); le(36 + samples * 2, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(rate, 4); le(rate * 2, 4); le(2, 2); le(16, 2)
        out.write("data".toByteArray()); le(samples * 2, 4)
        val hz = 220.0 + (songId % 12) * 40
        repeat(samples) { le((sin(2 * PI * hz * it / rate) * 8_000).toInt(), 2) }
        return MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(out.toByteArray()))
    }

    /** A 16x16 PNG in one solid colour picked from [seed]. */
    private fun png(seed: Int): ByteArray {
        val size = 16
        val raw = ByteArrayOutputStream()
        DeflaterOutputStream(raw).use { z ->
            repeat(size) {
                z.write(0)
                repeat(size) { z.write(byteArrayOf((seed shr 16).toByte(), (seed shr 8).toByte(), seed.toByte())) }
            }
        }
        val out = ByteArrayOutputStream()
        fun chunk(type: String, data: ByteArray) {
            val typed = type.toByteArray() + data
            out.write(Buffer().writeInt(data.size).readByteArray())
            out.write(typed)
            out.write(Buffer().writeInt(CRC32().apply { update(typed) }.value.toInt()).readByteArray())
        }
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", Buffer().writeInt(size).writeInt(size).writeByte(8).writeByte(2).writeByte(0).writeByte(0).writeByte(0).readByteArray())
        chunk("IDAT", raw.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    companion object {
        private val VIP_LEVELS = setOf("lossless", "hires", "jyeffect", "sky", "jymaster")
        private val LOGGED_IN_PATHS = setOf(
            "/likelist", "/like", "/user/playlist", "/playlist/create", "/playlist/delete", "/playlist/update",
            "/playlist/tracks", "/playlist/subscribe", "/playlist/cover/update", "/album/sub", "/album/sublist",
            "/recommend/songs", "/recommend/resource", "/personal_fm", "/record/recent/song", "/scrobble",
            "/listentogether/room/create", "/listentogether/status", "/listentogether/room/check", "/listentogether/accept",
            "/listentogether/heatbeat", "/listentogether/play/command", "/listentogether/sync/list/command",
            "/listentogether/sync/playlist/get", "/listentogether/end",
        )

        /** Starts the stand-in alone: `[port]`, default 3000. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = NeteaseStandInServer().start(args.firstOrNull()?.toInt() ?: 3000)
            println("Netease stand-in listening on ${server.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
