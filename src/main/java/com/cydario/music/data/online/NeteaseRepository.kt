/*
 * Wraps NeteaseApi with in-memory caches and account, liked-song, recent-play and download state,
 * each exposed as a StateFlow. Most reads pass straight through, while combined search, playback
 * grants and playlist membership are served from the caches first. Successful login paths, logout
 * and endpoint changes mark the liked set as unloaded, so the next liked check fetches it again;
 * endpoint changes also clear every cache. Like writes run under likedIdsMutex, and playlist edits
 * run under playlistMutationMutex, where each edit is confirmed by reading the playlist back.
 * Recent history is kept in memory and mirrored into SharedPreferences as a JSON array.
 */
package com.cydario.music.data.online

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import com.cydario.music.data.model.SourceArtist

import org.json.JSONArray
import org.json.JSONObject

/**
 * Preferences file holding the locally kept recent-play history.
 */
private const val RECENT_PREFS = "netease_recent_playback"

/**
 * Key under which the whole history is stored as one JSON array string.
 */
private const val RECENT_KEY = "songs"

/**
 * Any parse error, such as malformed JSON or an entry without an id (getString throws), discards
 * the whole stored list rather than one entry. A missing artists array gives an empty artist list.
 */
private fun loadRecentSongs(context: Context): List<NeteaseSong> = runCatching {
    val raw = context.getSharedPreferences(RECENT_PREFS, Context.MODE_PRIVATE)
        .getString(RECENT_KEY, null) ?: return@runCatching emptyList()
    val array = JSONArray(raw)
    List(array.length()) { index ->
        val item = array.getJSONObject(index)
        val artistArray =
            item.optJSONArray("artists") ?: JSONArray()
        val artists =
            List(artistArray.length()) { artistIndex ->
                val artist = artistArray.getJSONObject(artistIndex)
                SourceArtist(
                    id = artist.optString("id"),
                    name = artist.optString("name"),
                )
            }
        // Restored songs are always marked playable and not VIP-only. Blank stored strings turn
        // back into null.
        NeteaseSong(
            id = item.getString("id"),
            title = item.optString("title"),
            artist = item.optString("artist"),
            album = item.optString("album"),
            durationMs = item.optLong("durationMs"),
            artworkUrl = item.optString("artworkUrl").ifBlank { null },
            playable = true,
            vipRequired = false,
            artistId = item.optString("artistId").ifBlank { null },
            albumId = item.optString("albumId").ifBlank { null },
            artists = artists,
        )
    }
}.getOrDefault(emptyList())

/**
 * Rewrites the entire stored list each time. Null artwork, artist and album ids are written as
 * empty strings, which loadRecentSongs turns back into null. Playability and VIP flags are not
 * stored.
 */
private fun saveRecentSongs(context: Context, songs: List<NeteaseSong>) {
    val array = JSONArray()
    songs.forEach { song ->
        array.put(
            JSONObject()
                .put("id", song.id)
                .put("title", song.title)
                .put("artist", song.artist)
                .put("album", song.album)
                .put("durationMs", song.durationMs)
                .put("artworkUrl", song.artworkUrl.orEmpty())
                .put("artistId", song.artistId.orEmpty())
                .put("albumId", song.albumId.orEmpty())
                .put(
                    "artists",
                    JSONArray().apply {
                        song.artists.forEach { artist ->
                            put(
                                JSONObject()
                                    .put("id", artist.id)
                                    .put("name", artist.name)
                            )
                        }
                    }
                )
        )
    }
    // apply() commits to disk asynchronously, so the call returns before the write finishes.
    context.getSharedPreferences(RECENT_PREFS, Context.MODE_PRIVATE)
        .edit().putString(RECENT_KEY, array.toString()).apply()
}

/**
 * A cached combined search stays usable for two minutes after it was stored.
 */
private const val SEARCH_CACHE_TTL_MS = 120_000L

/**
 * At most 12 queries are cached; the oldest inserted is evicted first.
 */
private const val SEARCH_CACHE_MAX_ENTRIES = 12

/**
 * Pause between the three sequential searchAll requests, so an uncached search waits at least 360
 * ms beyond network time.
 */
private const val SEARCH_REQUEST_GAP_MS = 180L

// Delay before retrying a playlist request after a transient failure, or null if it should not be retried.
private fun playlistRetryDelayMs(failure: OnlineFailure): Long? = when (failure) {
    is OnlineFailure.RateLimited -> failure.retryAfterMs?.coerceIn(700L, 2_500L) ?: 1_200L
    // For RateLimited, a server hint is clamped to 700–2500 ms (5000 becomes 2500, 300 becomes
    // 700), and no hint gives 1200 ms.
    OnlineFailure.Timeout -> 900L
    is OnlineFailure.Server -> {
        // A server failure counts as busy when its code is 429, 500 or 503, or its message
        // contains one of the listed busy markers; only the English marker is matched
        // case-insensitively.
        val busy = failure.code in setOf("429", "500", "503") ||
            failure.message?.contains("繁忙") == true ||
            failure.message?.contains("频繁") == true ||
            failure.message?.contains("busy", true) == true
        if (busy) 1_200L else null
    }
    else -> null
}

class NeteaseRepository(
    private val api: NeteaseApi,
    private val context: Context,
) {
    /**
     * The expiry checked on reuse comes from the grant itself.
     */
    private data class CachedGrant(val grant: PlaybackGrant)
    /**
     * Keyed by song id and quality. Every access synchronizes on this map.
     */
    private val playbackCache = mutableMapOf<Pair<String, OnlineAudioQuality>, CachedGrant>()
    /**
     * Song id mapped to the quality actually granted when HiRes was requested.
     */
    private val qualityCapabilityCache = mutableMapOf<String, OnlineAudioQuality>()
    /**
     * Playlist id mapped to its full song-id set. Successful edits update an entry only if one is
     * already present.
     */
    private val playlistSongIdsCache = mutableMapOf<String, Set<String>>()
    /**
     * Insertion-ordered, so the first key is the oldest insert; overwriting a key keeps its
     * original position.
     */
    private val searchCache = LinkedHashMap<String, CachedSearch>()
    /**
     * Lets only one uncached combined search reach the API at a time.
     */
    private val searchMutex = Mutex()
    /**
     * Serializes playlist edits so one edit's read-back cannot interleave with another edit's
     * write.
     */
    private val playlistMutationMutex = Mutex()
    private data class CachedSearch(val storedAtMs: Long, val bundle: OnlineSearchBundle)
    /**
     * Starts as Unknown and changes only through the login, account and logout methods below.
     */
    private val _loginState = MutableStateFlow(OnlineLoginState.Unknown)
    val loginState = _loginState.asStateFlow()

    private val _account = MutableStateFlow<OnlineAccount?>(null)
    val account = _account.asStateFlow()

    private val _likedSongIds = MutableStateFlow<Set<String>>(emptySet())
    val likedSongIds = _likedSongIds.asStateFlow()

    /** Increments after successful like writes and on logout. */
    private val _likedRevision = MutableStateFlow(0L)
    val likedRevision = _likedRevision.asStateFlow()

    /** Serializes liked-ID loads and like writes. */
    private val likedIdsMutex = Mutex()

    // IDs unliked here while the server's liked list may still be catching up.
    private val pendingUnlikedSongIds = mutableSetOf<String>()

    /** True after the first successful full fetch of the liked-IDs set, i.e. [_likedSongIds] is authoritative. */
    @Volatile private var likedIdsLoaded = false
    /**
     * Callers can check this before trusting likedSongIds as complete.
     */
    fun hasLoadedLikedSongIds(): Boolean = likedIdsLoaded

    /**
     * Read synchronously from SharedPreferences when the repository is constructed.
     */
    private val _recentSongs = MutableStateFlow(loadRecentSongs(context))
    val recentSongsState = _recentSongs.asStateFlow()

    /**
     * The starting value is taken from the download registry at construction.
     */
    private val _downloadedSongIds = MutableStateFlow(DownloadedMetadataRegistry.songIds(context))
    val downloadedSongIds = _downloadedSongIds.asStateFlow()

    /**
     * Blank ids are ignored. Only the in-memory set is changed; the registry is not written here.
     */
    fun markSongDownloaded(songId: String) {
        if (songId.isBlank()) return
        _downloadedSongIds.value = _downloadedSongIds.value + songId
    }
    /**
     * Replaces the set with the registry's result after the prune, on the IO dispatcher.
     */
    suspend fun refreshDownloadedSongs() {
        withContext(Dispatchers.IO) {
            _downloadedSongIds.value = DownloadedMetadataRegistry.pruneMissing(context)
        }
    }

    /**
     * The set becomes whatever the registry reports after the removal.
     */
    suspend fun forgetDownloadedFile(path: String?, displayName: String?, size: Long) {
        withContext(Dispatchers.IO) {
            _downloadedSongIds.value = DownloadedMetadataRegistry.remove(context, path, displayName, size)
        }
    }

    /**
     * Incremented on every endpoint change so observers know to reload online data.
     */
    private val _endpointRevision = MutableStateFlow(0L)
    val endpointRevision = _endpointRevision.asStateFlow()

    /**
     * The liked-id set keeps its old value, but with the loaded flag cleared the next liked check
     * or write fetches it again.
     */
    fun notifyEndpointChanged() {
        synchronized(playbackCache) { playbackCache.clear() }
        synchronized(qualityCapabilityCache) { qualityCapabilityCache.clear() }
        synchronized(playlistSongIdsCache) { playlistSongIdsCache.clear() }
        synchronized(searchCache) { searchCache.clear() }
        likedIdsLoaded = false
        _endpointRevision.value++
    }

    suspend fun checkConnection() = api.checkConnection()

    /**
     * On success the playback and quality caches are cleared, and a null account means logged out.
     * A failure leaves all state unchanged.
     */
    suspend fun refreshAccount(): OnlineResult<OnlineAccount?> {
        val result = api.account()
        if (result is OnlineResult.Success) {
            synchronized(playbackCache) { playbackCache.clear() }
            synchronized(qualityCapabilityCache) { qualityCapabilityCache.clear() }
            _account.value = result.value
            likedIdsLoaded = false
            _loginState.value = if (result.value == null) {
                OnlineLoginState.LoggedOut
            } else {
                OnlineLoginState.LoggedIn
            }
        }
        return result
    }

    /**
     * Any failure to create a session puts the state back to LoggedOut.
     */
    suspend fun beginLogin(): OnlineResult<LoginSession> {
        val result = api.createLoginSession()
        _loginState.value = if (result is OnlineResult.Success) {
            OnlineLoginState.WaitingForScan
        } else {
            OnlineLoginState.LoggedOut
        }
        return result
    }

    /**
     * When the poll reports LoggedIn, the account is also refreshed; that refresh's result is
     * ignored and the poll result is returned.
     */
    suspend fun pollLogin(sessionId: String): OnlineResult<OnlineLoginState> {
        val result = api.pollLogin(sessionId)
        if (result is OnlineResult.Success) {
            _loginState.value = result.value
            if (result.value == OnlineLoginState.LoggedIn) refreshAccount()
        }
        return result
    }

    /**
     * Both values are trimmed, and the country code defaults to 86.
     */
    suspend fun sendSmsCode(
        phone: String,
        countryCode: String = "86",
    ): OnlineResult<Unit> = api.sendSmsCode(phone.trim(), countryCode.trim())

    suspend fun loginWithSmsCode(
        phone: String,
        code: String,
        countryCode: String = "86",
    ): OnlineResult<OnlineAccount?> {
        // Unlike refreshAccount, success clears only the playback cache, and the state becomes
        // LoggedIn even when the returned account is null.
        val result = api.loginWithSmsCode(phone.trim(), code.trim(), countryCode.trim())
        if (result is OnlineResult.Success) {
            synchronized(playbackCache) { playbackCache.clear() }
            _account.value = result.value
            likedIdsLoaded = false
            _loginState.value = OnlineLoginState.LoggedIn
        }
        return result
    }

    /**
     * Single-type searches are neither cached nor paced; only the query is trimmed.
     */
    suspend fun searchSongs(query: String, page: Int = 0) =
        api.searchSongs(query.trim(), page)

    suspend fun searchAlbums(query: String, page: Int = 0) =
        api.searchAlbums(query.trim(), page)

    suspend fun searchArtists(query: String, page: Int = 0) =
        api.searchArtists(query.trim(), page)

    /** Combined search shares identical queries and paces the three uncached bridge calls. */
    suspend fun searchAll(query: String): OnlineSearchBundle {
        val normalized = query.trim()
        // The cache key is lowercased, so " Jay" and "jay" share an entry, while the API still
        // receives the trimmed original case.
        val key = normalized.lowercase()
        val now = System.currentTimeMillis()
        // This fast path runs without the mutex, so cached hits never wait behind a running
        // search.
        synchronized(searchCache) {
            searchCache[key]?.takeIf { now - it.storedAtMs <= SEARCH_CACHE_TTL_MS }
                ?.let { return it.bundle }
        }
        return searchMutex.withLock {
            // The cache is checked again after taking the lock, because a caller that waited may
            // find the same query already filled by the holder.
            val freshNow = System.currentTimeMillis()
            synchronized(searchCache) {
                searchCache[key]?.takeIf { freshNow - it.storedAtMs <= SEARCH_CACHE_TTL_MS }
                    ?.let { return it.bundle }
            }
            val songs = api.searchSongs(normalized, 0)
            delay(SEARCH_REQUEST_GAP_MS)
            val artists = api.searchArtists(normalized, 0)
            delay(SEARCH_REQUEST_GAP_MS)
            val albums = api.searchAlbums(normalized, 0)
            val bundle = OnlineSearchBundle(songs, artists, albums)
            // A bundle is cached when at least one of the three searches succeeded, so a partial
            // failure is also reused for the whole TTL.
            if (listOf(songs, artists, albums).any { it is OnlineResult.Success }) {
                synchronized(searchCache) {
                    searchCache[key] = CachedSearch(System.currentTimeMillis(), bundle)
                    // With 13 entries, the earliest inserted key is removed, leaving 12.
                    while (searchCache.size > SEARCH_CACHE_MAX_ENTRIES) searchCache.remove(searchCache.keys.first())
                }
            }
            bundle
        }
    }

    suspend fun songDetail(songId: String) = api.songDetail(songId)

    suspend fun featuredSongs(page: Int = 0) =
        api.featuredSongs(page)

    suspend fun featuredPlaylists(page: Int = 0) =
        api.featuredPlaylists(page)

    suspend fun dailySongs() = api.dailySongs()

    suspend fun recommendedPlaylists() = api.recommendedPlaylists()

    suspend fun personalFm() = api.personalFm()

    suspend fun likedSongs(page: Int = 0): OnlineResult<OnlinePage<NeteaseSong>> {
        // Uses the remembered liked playlist id if known; otherwise it loads the first playlist
        // page, which also records that id.
        val playlistId = likedPlaylistId ?: when (val playlists = userPlaylists()) {
            is OnlineResult.Success -> playlists.value.items.firstOrNull { it.isLikedCollection }?.id
            is OnlineResult.Failure -> null
        }
        // Without a liked playlist id, the dedicated liked-songs call is used instead.
        val result = if (playlistId.isNullOrBlank()) api.likedSongs(page)
        else api.playlistSongs(playlistId, page)
        // Once the liked set is known, drop rows that are no longer liked.
        return if (result is OnlineResult.Success && likedIdsLoaded) {
            // Only the item list is filtered and the other page fields are copied, so a page can
            // hold fewer rows than the server sent.
            result.copy(
                value = result.value.copy(items = result.value.items.filter { it.id in _likedSongIds.value })
            )
        } else result
    }

    /** Caller owns [likedIdsMutex]; used by callers already inside the lock. */
    private suspend fun refreshLikedSongIdsUnlocked(): OnlineResult<Set<String>> {
        val result = api.likedSongIds()
        if (result is OnlineResult.Success) {
            // Once NetEase has caught up with the confirmed API write, the correction is no longer
            // necessary and the repository can go back to trusting its normal read API.
            pendingUnlikedSongIds.removeAll { it !in result.value }
            // Example: server {a,b} and pending {b,c}. Pending shrinks to {b}, and the exposed set
            // becomes {a}.
            _likedSongIds.value = result.value - pendingUnlikedSongIds
            likedIdsLoaded = true
        }
        return result
    }

    /**
     * Public entry point that takes the lock around the shared unlocked refresh.
     */
    suspend fun refreshLikedSongIds(): OnlineResult<Set<String>> =
        likedIdsMutex.withLock { refreshLikedSongIdsUnlocked() }

    /**
     * Whether [songId] is liked. Loads NetEase's full liked-ID list on first use; concurrent first
     * callers are deduplicated via [likedIdsMutex], and once the set is loaded the check is lock-free.
     */
    suspend fun isSongLiked(songId: String): OnlineResult<Boolean> {
        if (!likedIdsLoaded) {
            val fetched = likedIdsMutex.withLock {
                if (likedIdsLoaded) OnlineResult.Success(_likedSongIds.value)
                else refreshLikedSongIdsUnlocked()
            }
            // The loaded flag stays false after a failure, so the next call tries the fetch again.
            if (fetched is OnlineResult.Failure) return fetched
        }
        return OnlineResult.Success(songId in _likedSongIds.value)
    }

    suspend fun setSongLiked(songId: String, liked: Boolean): OnlineResult<Unit> =
        likedIdsMutex.withLock {
            // Load the liked set before writing; fail if it cannot be loaded.
            if (!likedIdsLoaded) {
                val refreshed = refreshLikedSongIdsUnlocked()
                if (refreshed is OnlineResult.Failure) {
                    return@withLock refreshed
                }
            }
            // A failed write changes no local state and is returned as is.
            val result = api.setSongLiked(songId, liked)
            if (result is OnlineResult.Success) {
                // Recording an unlike keeps later refreshes from bringing the song back while the
                // server's list lags; a like clears that record.
                if (liked) pendingUnlikedSongIds.remove(songId) else pendingUnlikedSongIds += songId
                _likedSongIds.value = if (liked)
                    _likedSongIds.value + songId
                else
                    _likedSongIds.value - songId
                likedIdsLoaded = true
                // The revision changes only for successful writes, so observers can reload liked
                // lists.
                _likedRevision.value++
            }
            result
        }

    suspend fun recentSongs(page: Int = 0): OnlineResult<OnlinePage<NeteaseSong>> {
        val result = api.recentSongs(page)
        // Later pages neither fall back to nor update the local history.
        if (page != 0) return result
        return when (result) {
            // Fall back to the local history only when the request fails; an explicit empty
            // server response is authoritative.
            is OnlineResult.Failure -> {
                val cached = _recentSongs.value
                if (cached.isNotEmpty()) {
                    OnlineResult.Success(OnlinePage(cached, 0, false))
                } else {
                    result
                }
            }

            is OnlineResult.Success -> {
                // Dedupes by id keeping the first occurrence and caps at 50, then replaces both
                // the in-memory and stored history.
                val authoritative = result.value.items
                    .distinctBy { it.id }
                    .take(RECENT_LIMIT)
                _recentSongs.value = authoritative
                saveRecentSongs(context, authoritative)
                OnlineResult.Success(result.value.copy(items = authoritative))
            }
        }
    }

    /** Reports a local-player playback sample to the server's recent-play list. */
    suspend fun syncRecentPlayback(songId: String, playedSeconds: Int): OnlineResult<Unit> =
        api.scrobble(songId, playedSeconds)
    /**
     * Listen-together calls pass through; only the room-check and accept ids are trimmed here.
     */
    suspend fun listenTogetherCreate(): OnlineResult<NeteaseListenTogetherRoom> =
        api.listenTogetherCreate()
    suspend fun listenTogetherRoomCheck(roomId: String): OnlineResult<NeteaseListenTogetherRoom> =
        when (val result = api.listenTogetherRoomCheck(roomId.trim())) {
            // A check that finds no room is a failure to its caller, which needs the inviter.
            is OnlineResult.Success -> result.value?.let { OnlineResult.Success(it) } ?: OnlineResult.Failure(OnlineFailure.Unavailable)
            is OnlineResult.Failure -> result
        }
    suspend fun listenTogetherAccept(
        roomId: String,
        inviterId: String,
    ): OnlineResult<NeteaseListenTogetherRoom> =
        api.listenTogetherAccept(roomId.trim(), inviterId.trim())
    suspend fun listenTogetherStatus(): OnlineResult<NeteaseListenTogetherRoom?> =
        api.listenTogetherStatus()
    suspend fun listenTogetherPlaylist(roomId: String): OnlineResult<List<NeteaseSong>> =
        api.listenTogetherPlaylist(roomId)
    /**
     * Duplicate ids are dropped keeping first-occurrence order; the version is forwarded
     * unchanged.
     */
    suspend fun listenTogetherReplacePlaylist(
        roomId: String,
        songIds: List<String>,
        version: Long,
    ): OnlineResult<Unit> =
        api.listenTogetherReplacePlaylist(roomId, songIds.distinct(), version)
    suspend fun listenTogetherHeartbeat(
        roomId: String,
        songId: String,
        playing: Boolean,
        progressMs: Long,
    ): OnlineResult<Unit> = api.listenTogetherHeartbeat(roomId, songId, playing, progressMs)
    /**
     * Passed through unchanged, including the client sequence number.
     */
    suspend fun listenTogetherPlayCommand(
        roomId: String,
        songId: String,
        formerSongId: String,
        playing: Boolean,
        progressMs: Long,
        clientSeq: Long,
    ): OnlineResult<Unit> =
        api.listenTogetherPlayCommand(roomId, songId, formerSongId, playing, progressMs, clientSeq)
    suspend fun listenTogetherEnd(roomId: String): OnlineResult<Unit> =
        api.listenTogetherEnd(roomId)

    /** Moves [song] to the front of the recent list, deduplicated by song id. */
    fun recordRecentSong(song: NeteaseSong) {
        // Example: [B, A, C] recording A gives [A, B, C], then the list is cut to 50.
        _recentSongs.value = (listOf(song) + _recentSongs.value)
            .distinctBy { it.id }
            .take(RECENT_LIMIT)
        // Every recorded play rewrites the stored history.
        saveRecentSongs(context, _recentSongs.value)
    }

    suspend fun artistDetail(artistId: String) = api.artistDetail(artistId)

    suspend fun artistSongs(artistId: String, page: Int = 0) =
        api.artistSongs(artistId, page)

    suspend fun albumDetail(albumId: String) = api.albumDetail(albumId)

    suspend fun subscribedAlbums(page: Int = 0) = api.subscribedAlbums(page)

    suspend fun setAlbumSubscribed(albumId: String, subscribed: Boolean) =
        api.setAlbumSubscribed(albumId, subscribed)

    /**
     * Any page that contains the liked collection updates the remembered id; a page without it
     * leaves the old value.
     */
    suspend fun userPlaylists(page: Int = 0): OnlineResult<OnlinePage<NeteasePlaylist>> {
        val result = api.userPlaylists(page)
        if (result is OnlineResult.Success) {
            result.value.items.firstOrNull { it.isLikedCollection }?.id?.let { likedPlaylistId = it }
        }
        return result
    }

    /**
     * A single-song add that uses the same retry and confirmation path.
     */
    suspend fun addToPlaylist(playlistId: String, songId: String): OnlineResult<Unit> =
        updatePlaylistTracks(playlistId, listOf(songId), true)

    /**
     * The name is trimmed, and new playlists are private unless requested otherwise.
     */
    suspend fun createPlaylist(name: String, isPublic: Boolean = false): OnlineResult<NeteasePlaylist> =
        api.createPlaylist(name.trim(), isPublic)

    suspend fun updatePlaylistTracks(
        playlistId: String,
        songIds: List<String>,
        add: Boolean,
    ): OnlineResult<Unit> = playlistMutationMutex.withLock {
        // Duplicates are removed first, so the write and the read-back check use the same ids.
        val ids = songIds.distinct()
        val raw = api.updatePlaylistTracks(playlistId, ids, add)
        // Non-null only for failures classified as transient, which choose the delay before the
        // first read-back.
        val retryDelayMs = (raw as? OnlineResult.Failure)?.reason?.let { playlistRetryDelayMs(it) }
        val result: OnlineResult<Unit> = when {
            retryDelayMs != null -> {
                // When the read-back shows the edit already applied, success is reported and no
                // second write is sent.
                when (verifyPlaylistMutation(playlistId, ids, add, retryDelayMs)) {
                    true -> OnlineResult.Success(Unit)

                    false -> {
                        // A busy/backend envelope does not identify whether it already mutated. Only
                        // perform the single write attempt after a fresh remote read proves no effect.
                        val retry = api.updatePlaylistTracks(playlistId, ids, add)
                        if (retry is OnlineResult.Failure) {
                            // After a failed second write, one more read-back at 700 ms can still
                            // turn it into success.
                            when (verifyPlaylistMutation(playlistId, ids, add, settleDelayMs = 700L)) {
                                true -> OnlineResult.Success(Unit)
                                false, null -> retry
                            }
                        } else retry
                    }

                    // If the read-after-write cannot be completed, return the original failure.
                    null -> raw
                }
            }

            // Even a non-transient failure gets one read-back at 450 ms, in case the write landed
            // anyway.
            raw is OnlineResult.Failure -> {
                val observed = verifyPlaylistMutation(playlistId, ids, add, settleDelayMs = 450L)
                if (observed == true) OnlineResult.Success(Unit) else raw
            }

            else -> raw
        }
        // The cached entry updates only when it already exists. Example: cached {a,b} plus add [c]
        // gives {a,b,c}. A read-back has already stored the fresh set, and set arithmetic keeps
        // this repeat harmless.
        if (result is OnlineResult.Success) {
            synchronized(playlistSongIdsCache) {
                playlistSongIdsCache[playlistId]?.let { old ->
                    playlistSongIdsCache[playlistId] = if (add) old + ids else old - ids.toSet()
                }
            }
        }
        result
    }

    /**
     * Reads the playlist back and reports whether the add/remove is already applied. A null result
     * means the confirmation itself could not be established; callers must not claim the write succeeded.
     */
    private suspend fun verifyPlaylistMutation(
        playlistId: String,
        songIds: List<String>,
        add: Boolean,
        settleDelayMs: Long,
    ): Boolean? {
        // Give the backend time to settle before reading the playlist back.
        delay(settleDelayMs.coerceIn(250L, 2_500L))
        // The settle delay above is clamped to 250–2500 ms, so 450 and 700 pass unchanged while
        // 100 becomes 250.
        val latest = api.playlistSongIds(playlistId)
        // Any failed read means unconfirmed, never a claim that the edit did not happen.
        if (latest !is OnlineResult.Success) return null
        // The fresh full set is cached whatever the check concludes.
        synchronized(playlistSongIdsCache) { playlistSongIdsCache[playlistId] = latest.value }
        // An add needs every id present and a remove needs none; an empty id list reports true
        // either way.
        return if (add) songIds.all { it in latest.value } else songIds.none { it in latest.value }
    }

    /**
     * A null description is sent as an empty string.
     */
    suspend fun updatePlaylistInfo(
        playlistId: String,
        name: String,
        description: String?,
    ): OnlineResult<Unit> =
        api.updatePlaylistInfo(playlistId, name, description.orEmpty())

    /** Replaces the Netease playlist's own cover. */
    suspend fun updatePlaylistCover(
        playlistId: String,
        imageBytes: ByteArray,
        mimeType: String = "image/jpeg",
    ): OnlineResult<String?> =
        api.updatePlaylistCover(playlistId, imageBytes, mimeType)

    suspend fun deletePlaylist(playlistId: String): OnlineResult<Unit> =
        api.deletePlaylist(playlistId)

    suspend fun setPlaylistSubscribed(playlistId: String, subscribed: Boolean): OnlineResult<Unit> =
        api.setPlaylistSubscribed(playlistId, subscribed)

    suspend fun playlistSongs(id: String, page: Int = 0): OnlineResult<OnlinePage<NeteaseSong>> =
        api.playlistSongs(id, page)

    /**
     * Cache-first unless forced. A forced call still stores its result, and failures are never
     * cached.
     */
    suspend fun playlistSongIds(
        id: String,
        forceRefresh: Boolean = false,
    ): OnlineResult<Set<String>> = if (!forceRefresh) {
        synchronized(playlistSongIdsCache) { playlistSongIdsCache[id] }
            ?.let { OnlineResult.Success(it) }
            ?: api.playlistSongIds(id).also { result ->
                if (result is OnlineResult.Success) synchronized(playlistSongIdsCache) {
                    playlistSongIdsCache[id] = result.value
                }
            }
    } else api.playlistSongIds(id).also { result ->
        if (result is OnlineResult.Success) synchronized(playlistSongIdsCache) {
            playlistSongIdsCache[id] = result.value
        }
    }

    /** Returns null when the playlist's complete membership has not been loaded yet. */
    fun cachedPlaylistContains(playlistId: String, songId: String): Boolean? =
        synchronized(playlistSongIdsCache) { playlistSongIdsCache[playlistId]?.contains(songId) }

    fun invalidatePlaybackGrant(
        songId: String,
        quality: OnlineAudioQuality? = null,
    ) {
        // Without a quality, grants for every quality of the song are dropped.
        synchronized(playbackCache) {
            if (quality == null) playbackCache.keys.removeAll { it.first == songId }
            else playbackCache.remove(songId to quality)
        }
        // The capability entry is recorded only from HiRes requests, so only a HiRes or full
        // invalidation drops it.
        if (quality == null || quality == OnlineAudioQuality.HiRes) {
            synchronized(qualityCapabilityCache) { qualityCapabilityCache.remove(songId) }
        }
    }

    /** Known only after this session has resolved a HiRes grant for [songId]. */
    fun cachedHighestQuality(songId: String): OnlineAudioQuality? =
        synchronized(qualityCapabilityCache) { qualityCapabilityCache[songId] }

    suspend fun resolvePlayback(
        id: String,
        quality: OnlineAudioQuality,
    ): OnlineResult<PlaybackGrant> {
        val key = id to quality
        // A grant is reused only with more than 30 s left; one expiring in 45 s is reused, one in
        // 20 s is fetched again.
        synchronized(playbackCache) {
            playbackCache[key]?.grant
                // Reuse a cached grant only while it stays valid for more than 30 seconds.
                ?.takeIf { it.expiresAtMs - System.currentTimeMillis() > 30_000L }
                ?.let { return OnlineResult.Success(it) }
        }
        val requested = api.resolvePlayback(id, quality)
        val result =
            // Retry with the standard quality only on an explicit quality miss; do not hide
            // authentication, network or upstream failures by downgrading the requested quality.
            if (
                quality != OnlineAudioQuality.Standard &&
                requested is OnlineResult.Failure &&
                (requested.reason == OnlineFailure.Unavailable ||
                    requested.reason == OnlineFailure.VipRequired)
            ) {
                // The fallback asks for Standard, so the grant returned can be lower than
                // requested.
                api.resolvePlayback(id, OnlineAudioQuality.Standard)
            } else requested
        if (result is OnlineResult.Success) synchronized(playbackCache) {
            val grant = result.value
            // Cache under the quality actually granted, and under the requested key when they match.
            playbackCache[id to grant.quality] = CachedGrant(grant)
            if (grant.quality == quality) playbackCache[key] = CachedGrant(grant)
        }
        // Records what a HiRes request actually yielded, including a downgrade to Standard.
        if (result is OnlineResult.Success && quality == OnlineAudioQuality.HiRes) {
            synchronized(qualityCapabilityCache) {
                qualityCapabilityCache[id] = result.value.quality
            }
        }
        return result
    }

    suspend fun lyrics(id: String) = api.lyrics(id)

    suspend fun logout(): OnlineResult<Unit> {
        // A failed logout leaves every piece of state as it was.
        val result = api.logout()
        if (result is OnlineResult.Success) {
            _loginState.value = OnlineLoginState.LoggedOut
            _account.value = null
            _likedSongIds.value = emptySet()
            pendingUnlikedSongIds.clear()
            _likedRevision.value++
            _recentSongs.value = emptyList()
            synchronized(playlistSongIdsCache) { playlistSongIdsCache.clear() }
            likedPlaylistId = null
            likedIdsLoaded = false
        }
        return result
    }

    /**
     * Set by userPlaylists, read by likedSongs and cleared on logout. It is volatile because those
     * calls can run on different threads.
     */
    @Volatile private var likedPlaylistId: String? = null

    companion object {
        /**
         * Cap shared by server-derived history and locally recorded plays.
         */
        private const val RECENT_LIMIT = 50
    }
}
