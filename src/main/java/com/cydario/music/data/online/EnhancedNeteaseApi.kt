/*
 * Calls a Netease-compatible HTTP API and returns typed results for the NeteaseApi interface. Each
 * public operation runs inside call, which turns ApiException, UnavailableException, I/O, bad-URL
 * and JSON failures into OnlineResult failures. Requests go through get, or through fetch where
 * the body code itself carries meaning. fetch builds a form POST or a query GET on the IO
 * dispatcher, and execute attaches the saved cookie and parses the body. Private extension mappers
 * turn the JSON shapes into songs, playlists, albums and artists. The cached userId is shared
 * state: toOnlineAccount sets it, and QR login success and logout clear it, so the next
 * currentUserId asks /login/status again.
 */
package com.cydario.music.data.online

import android.content.Context
import android.content.SharedPreferences
import com.cydario.music.data.model.SourceArtist
import com.cydario.music.util.Prefs
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
// The extensions beside this class hold the bodies of these members; aliases reach them past
// the members that shadow them.
import com.cydario.music.data.online.createPlaylist as createPlaylistRequest
import com.cydario.music.data.online.listenTogetherAccept as listenTogetherAcceptRequest
import com.cydario.music.data.online.listenTogetherPlayCommand as listenTogetherPlayCommandRequest
import com.cydario.music.data.online.listenTogetherReplacePlaylist as listenTogetherReplacePlaylistRequest
import com.cydario.music.data.online.listenTogetherRoomCheck as listenTogetherRoomCheckRequest
import com.cydario.music.data.online.loginWithSmsCode as loginWithSmsCodeRequest
import com.cydario.music.data.online.sendSmsCode as sendSmsCodeRequest
import com.cydario.music.data.online.songDetail as songDetailRequest
import com.cydario.music.data.online.updatePlaylistCover as updatePlaylistCoverRequest
import com.cydario.music.data.online.updatePlaylistTracks as updatePlaylistTracksRequest

/**
 * HTTP client of the Netease-compatible API at the address saved in Prefs; the account cookie
 * saved at login goes with every request.
 */
class EnhancedNeteaseApi(context: Context) : NeteaseApi {
    /**
     * code holds either the body's code or the HTTP status; call maps it to an OnlineFailure kind,
     * so the number thrown decides what the caller is told.
     */
    class ApiException(val code: Int, message: String) : Exception(message)
    /**
     * Thrown when a response has no playable address or no requested object; call reports it as
     * OnlineFailure.Unavailable.
     */
    class UnavailableException(message: String) : Exception(message)

    /**
     * Taken from the application context so the client keeps no Activity alive; base URL and
     * cookie are read from it on every request.
     */
    val prefs: SharedPreferences = Prefs.get(context.applicationContext)
    /**
     * One shared client: connects give up after 10 s and reads after 20 s, and the resulting
     * InterruptedIOException is what call reports as Timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    @Volatile private var userId: String? = null

    /**
     * The base URL is read again on each request, so a changed setting applies without a new
     * instance; trimming the trailing '/' keeps a single slash before the path. toHttpUrl throws
     * IllegalArgumentException for a malformed address, which call reports as Configuration.
     */
    private fun url(path: String) = (Prefs.neteaseApiBaseUrl(prefs).trimEnd('/') + path).toHttpUrl()

    /** Sends one request and returns the JSON body whatever its code says. */
    private suspend fun fetch(path: String, params: Map<String, String>, usePost: Boolean): JSONObject =
        withContext(Dispatchers.IO) {
            // POST sends params as a form body; GET appends them as query parameters, which the
            // URL builder encodes.
            val builder = if (usePost) {
                Request.Builder().url(url(path))
                    .post(FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build())
            } else {
                val url = url(path).newBuilder().apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
                Request.Builder().url(url)
            }
            execute(builder)
        }

    /**
     * Runs the call blocking on the current thread, so callers must already be on an IO context,
     * as fetch and postMultipartImage are.
     */
    private fun execute(builder: Request.Builder): JSONObject {
        // With no saved cookie the request goes without a Cookie header.
        Prefs.neteaseCookie(prefs)?.let { builder.header("Cookie", it) }
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // An empty or non-JSON body becomes an empty object, so an HTTP error still throws
            // ApiException below rather than JSONException.
            val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (!response.isSuccessful) {
                // A code in the body wins over the HTTP status: a 503 whose body says code 301
                // throws code 301, which call maps to LoginRequired.
                throw ApiException(json.optInt("code", response.code), json.message() ?: "HTTP ${response.code}")
            }
            return json
        }
    }

    /**
     * Tries message, then msg; blank in both gives null so callers fall back to their own text.
     */
    private fun JSONObject.message(): String? =
        (optString("message").ifBlank { optString("msg") }).ifBlank { null }

    /** Sends one request; a code outside 2xx in the body throws [ApiException]. */
    suspend fun get(path: String, params: Map<String, String>, usePost: Boolean = false): JSONObject {
        val json = fetch(path, params, usePost)
        // A body without a code counts as 200 and passes; a body with code -460 throws
        // ApiException(-460), which call maps to RegionRestricted.
        val code = json.optInt("code", 200)
        if (code !in 200..299) throw ApiException(code, json.message() ?: "请求失败 ($code)")
        return json
    }

    /**
     * Uploads the image as form field imgFile with file name cover, while the other parameters go
     * in the query string; the body-code check matches get.
     */
    suspend fun postMultipartImage(
        path: String,
        parameters: Map<String, String>,
        imageBytes: ByteArray,
        mimeType: String,
    ): JSONObject = withContext(Dispatchers.IO) {
        val url = url(path).newBuilder().apply { parameters.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("imgFile", "cover", imageBytes.toRequestBody(mimeType.toMediaType()))
            .build()
        // execute is reached already inside the IO context opened above.
        val json = execute(Request.Builder().url(url).post(body))
        val code = json.optInt("code", 200)
        if (code !in 200..299) throw ApiException(code, json.message() ?: "请求失败 ($code)")
        json
    }

    /**
     * A missing or blank cookie gives null, which pollLogin turns into an ApiException.
     */
    fun extractCookie(response: JSONObject): String? = response.optString("cookie").takeIf { it.isNotBlank() }

    /**
     * Maps a profile object; a missing userId reads as "0". It also stores the id in the cache, so
     * account() and currentUserId fill it for later calls.
     */
    fun JSONObject.toOnlineAccount(): OnlineAccount = OnlineAccount(
        userId = optLong("userId").toString(),
        nickname = optString("nickname"),
        avatarUrl = optString("avatarUrl").ifBlank { null },
        vipType = optInt("vipType"),
    ).also { userId = it.userId }

    /** The signed-in user's id, read from /login/status when no call has told it yet. */
    suspend fun currentUserId(): String = userId ?: signedInProfile()?.toOnlineAccount()?.userId
        ?: throw ApiException(301, "请先登录")

    /**
     * Null when the body has no data.profile; currentUserId turns that into ApiException 301,
     * reported as LoginRequired.
     */
    private suspend fun signedInProfile(): JSONObject? =
        get("/login/status", mapOf(timestamp()), usePost = true).optJSONObject("data")?.optJSONObject("profile")

    /**
     * Builds a room from data.roomInfo; null when that object is missing or its roomId is blank.
     */
    fun parseListenTogetherRoom(result: JSONObject, inviterId: String): NeteaseListenTogetherRoom? {
        val info = result.optJSONObject("data")?.optJSONObject("roomInfo") ?: return null
        val roomId = info.optString("roomId").ifBlank { return null }
        val users = info.optJSONArray("roomUsers") ?: JSONArray()
        // getJSONObject throws JSONException for a non-object element, which call reports as a
        // Server failure.
        val participants = List(users.length()) { index ->
            val user = users.getJSONObject(index)
            NeteaseListenTogetherParticipant(
                user.optString("userId"),
                user.optString("nickname"),
                user.optString("avatarUrl").ifBlank { null },
            )
        }
        // A missing creatorId falls back to inviterId: the current user for create, an empty
        // string for status.
        return NeteaseListenTogetherRoom(roomId, info.optString("creatorId").ifBlank { inviterId }, participants)
    }

    /**
     * Fetches details for many ids in one request; empty input returns without any request.
     */
    suspend fun detailedSongs(ids: List<Long>): List<NeteaseSong> {
        if (ids.isEmpty()) return emptyList()
        val json = get("/song/detail", mapOf("ids" to ids.joinToString(",")))
        // Privileges are matched to songs by id, so the two arrays may differ in order; with
        // duplicate ids the last entry wins.
        val privileges = json.optJSONArray("privileges").objects().associateBy { it.optLong("id") }
        return json.optJSONArray("songs").objects().map { it.toSong(privileges[it.optLong("id")]) }
    }

    /** Turns thrown failures into the OnlineFailure kinds. */
    private suspend fun <T> call(block: suspend () -> T): OnlineResult<T> = try {
        // Only the listed exception types are caught; any other, including coroutine cancellation,
        // reaches the caller.
        OnlineResult.Success(block())
    } catch (e: ApiException) {
        OnlineResult.Failure(
            when (e.code) {
                // The body codes 301 and 401 both mean the request needs a signed-in account.
                301, 401 -> OnlineFailure.LoginRequired
                // VIP_CODE is thrown by resolvePlayback for a fee-1 track.
                VIP_CODE -> OnlineFailure.VipRequired
                // No retry delay is known here, hence null.
                429, 405 -> OnlineFailure.RateLimited(null)
                404 -> OnlineFailure.Unavailable
                -460, -462 -> OnlineFailure.RegionRestricted
                else -> OnlineFailure.Server(e.code.toString(), e.message)
            },
        )
    } catch (e: UnavailableException) {
        // Covers missing playback addresses and missing albums or artists.
        OnlineResult.Failure(OnlineFailure.Unavailable)
    } catch (e: InterruptedIOException) {
        // InterruptedIOException is an IOException, so it must be caught first to report Timeout
        // rather than Offline.
        OnlineResult.Failure(OnlineFailure.Timeout)
    } catch (e: IOException) {
        OnlineResult.Failure(OnlineFailure.Offline)
    } catch (e: IllegalArgumentException) {
        // Covers toHttpUrl rejecting the saved base URL, and any other IllegalArgumentException
        // from the block.
        OnlineResult.Failure(OnlineFailure.Configuration(e.message ?: "API 地址无效"))
    } catch (e: JSONException) {
        OnlineResult.Failure(OnlineFailure.Server(null, e.message))
    }

    /**
     * A pair holding the current time in milliseconds, spread into the parameter maps.
     */
    private fun timestamp() = "timestamp" to System.currentTimeMillis().toString()

    /**
     * Pages are zero-based: page 2 gives offset 60.
     */
    private fun offset(page: Int) = (page * PAGE_SIZE).toString()

    /**
     * An answer without data.version gives an empty string, still a Success.
     */
    override suspend fun checkConnection(): OnlineResult<String> = call {
        get("/inner/version", mapOf(timestamp())).optJSONObject("data")?.optString("version").orEmpty()
    }

    override suspend fun account(): OnlineResult<OnlineAccount?> = call { signedInProfile()?.toOnlineAccount() }

    override suspend fun sendSmsCode(phone: String, countryCode: String) = call { sendSmsCodeRequest(phone, countryCode) }

    override suspend fun loginWithSmsCode(phone: String, code: String, countryCode: String) =
        call { loginWithSmsCodeRequest(phone, code, countryCode) }

    /**
     * Two steps: fetch a unikey, then a QR image for that key; the key becomes the session id that
     * pollLogin sends back.
     */
    override suspend fun createLoginSession(): OnlineResult<LoginSession> = call {
        val key = get("/login/qr/key", mapOf(timestamp())).optJSONObject("data")?.optString("unikey")
            ?.ifBlank { null } ?: throw ApiException(500, "未收到二维码密钥")
        // The session's expiry is set locally, QR_LIFETIME_MS after the QR is created.
        val qr = get("/login/qr/create", mapOf("key" to key, "qrimg" to "true", timestamp())).optJSONObject("data")
        LoginSession(key, qr?.optString("qrurl").orEmpty(), System.currentTimeMillis() + QR_LIFETIME_MS)
    }

    override suspend fun pollLogin(sessionId: String): OnlineResult<OnlineLoginState> = call {
        // Uses fetch rather than get because the 80x codes fall outside 200..299 and would throw;
        // an HTTP error status still throws in execute.
        val json = fetch("/login/qr/check", mapOf("key" to sessionId, timestamp()), false)
        when (json.optInt("code")) {
            800 -> OnlineLoginState.Expired
            801 -> OnlineLoginState.WaitingForScan
            802 -> OnlineLoginState.WaitingForConfirmation
            803 -> {
                // The new cookie is saved before userId is cleared, so the next currentUserId
                // reads the new account's profile.
                Prefs.setNeteaseCookie(prefs, extractCookie(json) ?: throw ApiException(803, "登录成功但未收到账号 Cookie"))
                userId = null
                OnlineLoginState.LoggedIn
            }
            else -> throw ApiException(json.optInt("code"), json.message() ?: "二维码状态未知")
        }
    }

    /**
     * If /logout fails, the exception leaves the block before the cookie is cleared, so the local
     * session stays.
     */
    override suspend fun logout(): OnlineResult<Unit> = call {
        get("/logout", mapOf(timestamp()))
        // Clearing both cookie and cached id makes later calls anonymous until the next login.
        Prefs.setNeteaseCookie(prefs, null)
        userId = null
    }

    override suspend fun searchSongs(query: String, page: Int) = call {
        val result = search(query, 1, page)
        val songs = result.optJSONArray("songs").objects().map { it.toSong() }
        // hasMore example: page 0 with songCount 45 checks 30 < 45, true; page 1 checks 60 < 45,
        // false.
        OnlinePage(songs, page, (page + 1) * PAGE_SIZE < result.optInt("songCount"))
    }

    override suspend fun searchAlbums(query: String, page: Int) = call {
        val result = search(query, 10, page)
        val albums = result.optJSONArray("albums").objects().map { it.toAlbum() }
        OnlinePage(albums, page, (page + 1) * PAGE_SIZE < result.optInt("albumCount"))
    }

    override suspend fun searchArtists(query: String, page: Int) = call {
        val result = search(query, 100, page)
        val artists = result.optJSONArray("artists").objects().map { it.toArtist() }
        OnlinePage(artists, page, (page + 1) * PAGE_SIZE < result.optInt("artistCount"))
    }

    /**
     * type selects the result kind (1 songs, 10 albums, 100 artists as the callers use it); a
     * missing result object yields empty lists.
     */
    private suspend fun search(query: String, type: Int, page: Int): JSONObject =
        get(
            "/cloudsearch",
            mapOf("keywords" to query, "type" to type.toString(), "limit" to PAGE_SIZE.toString(), "offset" to offset(page)),
        ).optJSONObject("result") ?: JSONObject()

    override suspend fun songDetail(songId: String) = call { songDetailRequest(songId) }

    override suspend fun lyrics(songId: String): OnlineResult<OnlineLyrics> = call {
        val json = get("/lyric", mapOf("id" to songId))
        val lrc = json.optJSONObject("lrc")
        OnlineLyrics(
            lrc?.optString("lyric")?.ifBlank { null },
            json.optJSONObject("tlyric")?.optString("lyric")?.ifBlank { null },
            lrc?.opt("version")?.toString(),
        )
    }

    override suspend fun resolvePlayback(songId: String, quality: OnlineAudioQuality): OnlineResult<PlaybackGrant> = call {
        val item = get("/song/url/v1", mapOf("id" to songId, "level" to quality.key, timestamp()))
            .optJSONArray("data").objects().firstOrNull() ?: throw UnavailableException("没有播放地址")
        // Only a url starting with "http" counts; an empty field fails the check.
        val url = item.optString("url").takeIf { it.startsWith("http") }
        if (url == null) {
            // Fee 1 is reported as VipRequired; any other missing URL is Unavailable.
            if (item.optInt("fee") == 1) throw ApiException(VIP_CODE, "需要会员")
            throw UnavailableException("没有播放地址")
        }
        // expi is in seconds, 1200 when absent, so the grant expires 1,200,000 ms from now by
        // default; the level falls back to the requested quality, and an unknown type gives a null
        // mimeType.
        PlaybackGrant(
            url = url,
            expiresAtMs = System.currentTimeMillis() + item.optLong("expi", 1200) * 1000L,
            quality = OnlineAudioQuality.fromKey(item.optString("level").ifBlank { quality.key }),
            mimeType = MIME_TYPES[item.optString("type").lowercase()],
        )
    }

    /**
     * A missing data or dailySongs gives an empty list.
     */
    override suspend fun dailySongs() = call {
        get("/recommend/songs", mapOf(timestamp())).optJSONObject("data")?.optJSONArray("dailySongs").objects().map { it.toSong() }
    }

    override suspend fun recommendedPlaylists() = call {
        get("/recommend/resource", mapOf(timestamp())).optJSONArray("recommend").objects().map { it.toPlaylist() }
    }

    override suspend fun personalFm() = call {
        get("/personal_fm", mapOf(timestamp())).optJSONArray("data").objects().map { it.toSong() }
    }

    /**
     * The chart comes as one list and is paged locally, so each page repeats the full request.
     */
    override suspend fun featuredSongs(page: Int) = call {
        val songs = get("/top/song", mapOf("type" to "0")).optJSONArray("data").objects().map { it.toSong() }
        // page 0 of 100 songs gives songs 0–29 and hasMore true because 100 > 30.
        OnlinePage(songs.drop(page * PAGE_SIZE).take(PAGE_SIZE), page, songs.size > (page + 1) * PAGE_SIZE)
    }

    override suspend fun featuredPlaylists(page: Int) = call {
        // The server's more flag decides hasMore.
        val json = get("/top/playlist", mapOf("limit" to PAGE_SIZE.toString(), "offset" to offset(page)))
        OnlinePage(json.optJSONArray("playlists").objects().map { it.toPlaylist() }, page, json.optBoolean("more"))
    }

    /**
     * Reports PLAY or PAUSE with progress in milliseconds as given.
     */
    override suspend fun listenTogetherHeartbeat(roomId: String, songId: String, playing: Boolean, progressMs: Long) = call {
        get(
            "/listentogether/heatbeat",
            mapOf("roomId" to roomId, "songId" to songId, "playStatus" to if (playing) "PLAY" else "PAUSE", "progress" to progressMs.toString(), timestamp()),
        )
        Unit
    }

    override suspend fun listenTogetherCreate(): OnlineResult<NeteaseListenTogetherRoom> = call {
        val json = get("/listentogether/room/create", mapOf(timestamp()))
        // currentUserId may request /login/status when no id is cached; it names the creator when
        // roomInfo has none. No room info throws with the body's code.
        parseListenTogetherRoom(json, currentUserId()) ?: throw ApiException(json.optInt("code"), "未收到房间信息")
    }

    override suspend fun listenTogetherStatus(): OnlineResult<NeteaseListenTogetherRoom?> = call {
        val json = get("/listentogether/status", mapOf(timestamp()))
        // A room is parsed only when data.inRoom is true; the empty inviter leaves a missing
        // creatorId empty.
        if (json.optJSONObject("data")?.optBoolean("inRoom") == true) parseListenTogetherRoom(json, "") else null
    }

    override suspend fun listenTogetherRoomCheck(roomId: String): OnlineResult<NeteaseListenTogetherRoom?> =
        call { listenTogetherRoomCheckRequest(roomId) }

    override suspend fun listenTogetherAccept(roomId: String, inviterId: String) =
        call { listenTogetherAcceptRequest(roomId, inviterId) }

    override suspend fun listenTogetherEnd(roomId: String) = call {
        get("/listentogether/end", mapOf("roomId" to roomId, timestamp()))
        Unit
    }

    override suspend fun listenTogetherPlayCommand(
        roomId: String,
        songId: String,
        formerSongId: String,
        playing: Boolean,
        progressMs: Long,
        clientSeq: Long,
    ) = call {
        listenTogetherPlayCommandRequest(
            formerSongId = formerSongId,
            songId = songId,
            playing = playing,
            progressMs = progressMs,
            clientSeq = clientSeq,
            roomId = roomId,
        )
    }

    /**
     * Walks data.playlist.displayList.result; each entry carries its song in songInfo or is the
     * song itself, and any missing level gives an empty list.
     */
    override suspend fun listenTogetherPlaylist(roomId: String) = call {
        get("/listentogether/sync/playlist/get", mapOf("roomId" to roomId, timestamp()))
            .optJSONObject("data")?.optJSONObject("playlist")?.optJSONObject("displayList")?.optJSONArray("result")
            .objects().map { (it.optJSONObject("songInfo") ?: it).toSong() }
    }

    override suspend fun listenTogetherReplacePlaylist(roomId: String, songIds: List<String>, version: Long) = call {
        listenTogetherReplacePlaylistRequest(songIds = songIds, roomId = roomId, version = version)
    }

    /**
     * Fetches at most 100 recent songs, each possibly wrapped in data, and pages locally.
     */
    override suspend fun recentSongs(page: Int) = call {
        val list = get("/record/recent/song", mapOf("limit" to "100", timestamp())).optJSONObject("data")
            ?.optJSONArray("list").objects().map { (it.optJSONObject("data") ?: it).toSong() }
        // With 100 songs, page 3 holds the last 10 and page 4 is empty.
        OnlinePage(list.drop(page * PAGE_SIZE).take(PAGE_SIZE), page, list.size > (page + 1) * PAGE_SIZE)
    }

    override suspend fun userPlaylists(page: Int) = call {
        // Read first, possibly via /login/status, and compared with each playlist's creator to
        // decide ownership.
        val uid = currentUserId()
        val json = get("/user/playlist", mapOf("uid" to uid, "limit" to PAGE_SIZE.toString(), "offset" to offset(page), timestamp()))
        val items = json.optJSONArray("playlist").objects().map { item ->
            val owned = item.optJSONObject("creator")?.optLong("userId")?.toString() == uid
            // Only an owned playlist with specialType 5 is marked as the liked collection.
            item.toPlaylist().copy(editable = owned, isLikedCollection = owned && item.optInt("specialType") == 5)
        }
        OnlinePage(items, page, json.optBoolean("more"))
    }

    override suspend fun playlistSongs(playlistId: String, page: Int) = call {
        val json = get("/playlist/track/all", mapOf("id" to playlistId, "limit" to PAGE_SIZE.toString(), "offset" to offset(page), timestamp()))
        val privileges = json.optJSONArray("privileges").objects().associateBy { it.optLong("id") }
        val songs = json.optJSONArray("songs").objects().map { it.toSong(privileges[it.optLong("id")]) }
        // hasMore is derived from whether this page came back full.
        OnlinePage(songs, page, songs.size == PAGE_SIZE)
    }

    /**
     * Returns the playlist's track ids as a set of decimal strings.
     */
    override suspend fun playlistSongIds(playlistId: String) = call {
        get("/playlist/detail", mapOf("id" to playlistId, timestamp())).optJSONObject("playlist")
            ?.optJSONArray("trackIds").objects().map { it.optLong("id").toString() }.toSet()
    }

    override suspend fun likedSongs(page: Int) = call {
        val ids = likedIds()
        // Each page reloads the whole /likelist, then requests details for its own slice; ids that
        // are not numeric are dropped from the request but still count toward hasMore.
        val slice = ids.drop(page * PAGE_SIZE).take(PAGE_SIZE).mapNotNull { it.toLongOrNull() }
        OnlinePage(detailedSongs(slice), page, ids.size > (page + 1) * PAGE_SIZE)
    }

    override suspend fun likedSongIds() = call { likedIds().toSet() }

    private suspend fun likedIds(): List<String> {
        val ids = get("/likelist", mapOf("uid" to currentUserId(), timestamp())).optJSONArray("ids") ?: JSONArray()
        return List(ids.length()) { ids.get(it).toString() }
    }

    /**
     * The extension's second argument is the negation of isPublic.
     */
    override suspend fun createPlaylist(name: String, isPublic: Boolean) = call { createPlaylistRequest(name, !isPublic) }

    override suspend fun deletePlaylist(playlistId: String) = call {
        get("/playlist/delete", mapOf("id" to playlistId, timestamp()))
        Unit
    }

    override suspend fun updatePlaylistInfo(playlistId: String, name: String, description: String) = call {
        get("/playlist/update", mapOf("id" to playlistId, "name" to name, "desc" to description, timestamp()))
        Unit
    }

    override suspend fun updatePlaylistCover(playlistId: String, imageBytes: ByteArray, mimeType: String): OnlineResult<String?> =
        call { updatePlaylistCoverRequest(imageBytes = imageBytes, playlistId = playlistId, mimeType = mimeType) }

    override suspend fun setSongLiked(songId: String, liked: Boolean) = call {
        get("/like", mapOf("id" to songId, "like" to liked.toString(), timestamp()))
        Unit
    }

    override suspend fun updatePlaylistTracks(playlistId: String, songIds: List<String>, add: Boolean) = call {
        updatePlaylistTracksRequest(songIds = songIds, playlistId = playlistId, add = add)
    }

    override suspend fun setPlaylistSubscribed(playlistId: String, subscribed: Boolean) = call {
        get("/playlist/subscribe", mapOf("id" to playlistId, "t" to if (subscribed) "1" else "2", timestamp()))
        Unit
    }

    override suspend fun subscribedAlbums(page: Int) = call {
        val json = get("/album/sublist", mapOf("limit" to PAGE_SIZE.toString(), "offset" to offset(page), timestamp()))
        OnlinePage(json.optJSONArray("data").objects().map { it.toAlbum() }, page, json.optBoolean("hasMore"))
    }

    /**
     * Without an album object the call reports Unavailable.
     */
    override suspend fun albumDetail(albumId: String) = call {
        val json = get("/album", mapOf("id" to albumId))
        val album = json.optJSONObject("album") ?: throw UnavailableException("专辑不存在")
        NeteaseAlbumDetail(album.toAlbum(), json.optJSONArray("songs").objects().map { it.toSong() })
    }

    override suspend fun setAlbumSubscribed(albumId: String, subscribed: Boolean) = call {
        get("/album/sub", mapOf("id" to albumId, "t" to if (subscribed) "1" else "0", timestamp()))
        Unit
    }

    /**
     * Two requests: artist info with hot songs, then up to PAGE_SIZE albums; a failure of either
     * fails the whole detail.
     */
    override suspend fun artistDetail(artistId: String) = call {
        val json = get("/artists", mapOf("id" to artistId))
        val artist = json.optJSONObject("artist") ?: throw UnavailableException("艺人不存在")
        // Albums are read from hotAlbums.
        val albums = get("/artist/album", mapOf("id" to artistId, "limit" to PAGE_SIZE.toString()))
            .optJSONArray("hotAlbums").objects().map { it.toAlbum() }
        NeteaseArtistDetail(artist.toArtist(), json.optJSONArray("hotSongs").objects().map { it.toSong() }, albums)
    }

    override suspend fun artistSongs(artistId: String, page: Int) = call {
        val json = get("/artist/songs", mapOf("id" to artistId, "limit" to PAGE_SIZE.toString(), "offset" to offset(page)))
        OnlinePage(json.optJSONArray("songs").objects().map { it.toSong() }, page, json.optBoolean("more"))
    }

    /**
     * sourceid repeats the song id; time is whole seconds played.
     */
    override suspend fun scrobble(songId: String, playedSeconds: Int) = call {
        get("/scrobble", mapOf("id" to songId, "sourceid" to songId, "time" to playedSeconds.toString(), timestamp()))
        Unit
    }

    /**
     * Null arrays become empty and non-object elements are skipped, so mappers get no nulls.
     */
    private fun JSONArray?.objects(): List<JSONObject> =
        if (this == null) emptyList() else List(length()) { optJSONObject(it) }.filterNotNull()

    /** Reads both song shapes the API uses (ar/al/dt and artists/album/duration). */
    private fun JSONObject.toSong(privilege: JSONObject? = optJSONObject("privilege")): NeteaseSong {
        // ar and al are tried before artists and album.
        val artists = (optJSONArray("ar") ?: optJSONArray("artists")).objects()
            .map { SourceArtist(id = it.optLong("id").toString(), name = it.optString("name")) }
        val album = optJSONObject("al") ?: optJSONObject("album")
        // A negative privilege st marks a song unplayable, and no privilege counts as playable;
        // vipRequired reads fee from the privilege when present, else from the song, and duration
        // falls back from dt to duration to 0.
        return NeteaseSong(
            id = optLong("id").toString(),
            title = optString("name"),
            artist = artists.joinToString(" / ") { it.name },
            album = album?.optString("name").orEmpty(),
            durationMs = optLong("dt", optLong("duration")),
            artworkUrl = album?.optString("picUrl")?.ifBlank { null },
            playable = (privilege?.optInt("st", 0) ?: 0) >= 0,
            vipRequired = (privilege?.optInt("fee") ?: optInt("fee")) == 1,
            artistId = artists.firstOrNull()?.id,
            albumId = album?.optLong("id")?.toString(),
            artists = artists,
        )
    }

    /**
     * The cover comes from coverImgUrl, else picUrl; userPlaylists sets editable and
     * isLikedCollection afterwards by copy.
     */
    private fun JSONObject.toPlaylist() = NeteasePlaylist(
        id = optLong("id").toString(),
        name = optString("name"),
        artworkUrl = (optString("coverImgUrl").ifBlank { optString("picUrl") }).ifBlank { null },
        trackCount = optInt("trackCount"),
        creator = optJSONObject("creator")?.optString("nickname")?.ifBlank { null },
        description = optString("description"),
    )

    /**
     * songCount comes from size; publishTime is 0 when absent.
     */
    private fun JSONObject.toAlbum() = NeteaseAlbum(
        id = optLong("id").toString(),
        name = optString("name"),
        artist = optJSONObject("artist")?.optString("name").orEmpty(),
        artworkUrl = optString("picUrl").ifBlank { null },
        publishTimeMs = optLong("publishTime"),
        songCount = optInt("size"),
        description = optString("description"),
    )

    private fun JSONObject.toArtist() = NeteaseArtist(
        id = optLong("id").toString(),
        name = optString("name"),
        artworkUrl = optString("picUrl").ifBlank { null },
        description = optString("briefDesc"),
        musicCount = optInt("musicSize"),
        albumCount = optInt("albumSize"),
    )

    private companion object {
        // Page length for every paged request and for local slicing.
        const val PAGE_SIZE = 30
        // Five minutes.
        const val QR_LIFETIME_MS = 300_000L
        // Code resolvePlayback throws for a fee-1 track; call maps it to VipRequired.
        const val VIP_CODE = -10
        // Keyed by the lowercased response type; any other type gives a null MIME type.
        val MIME_TYPES = mapOf(
            "mp3" to "audio/mpeg",
            "flac" to "audio/flac",
            "m4a" to "audio/mp4",
            "mp4" to "audio/mp4",
            "ogg" to "audio/ogg",
            "wav" to "audio/wav",
        )
    }
}
