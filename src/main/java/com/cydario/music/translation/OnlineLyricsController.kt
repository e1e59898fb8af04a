/*
 * Keeps a single StateFlow of online bilingual lyrics for the current track. The lyrics come from
 * the local cache, a Netease fetch, a provider search or an alternative the user picks. A track is
 * keyed by its id plus a SHA-256 of title, artist, album and duration, so edited metadata misses
 * older cache rows. Each loading method keeps its coroutine in job and cancels the previous one
 * first. Results are stored through the DAO as JSON from encode, with CACHE_KIND in the
 * targetLanguage column and the provider name in sourceLanguage. Call prepare or prepareNetease
 * first, because the search and select methods return early while currentTrack is null.
 */
package com.cydario.music.translation

import com.cydario.music.data.db.LyricsTranslationDao
import com.cydario.music.data.model.LyricsTranslation
import com.cydario.music.data.model.Track
import com.cydario.music.data.online.NeteaseRepository
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.util.LrcParser
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

class OnlineLyricsController(
    private val dao: LyricsTranslationDao,
    private val neteaseRepo: NeteaseRepository,
    private val scope: CoroutineScope
) {
    /**
     * Used by search and searchAlternatives, but not by the Netease path.
     */
    private val provider = OnlineLyricsProvider()
    private val _state = MutableStateFlow(OnlineLyricsState())
    val state: StateFlow<OnlineLyricsState> = _state.asStateFlow()

    /**
     * Set only by prepare and prepareNetease; the search and select methods read it instead of
     * taking a track.
     */
    private var currentTrack: Track? = null
    /**
     * Holds one job at a time, so starting any load cancels whatever was still running.
     */
    private var job: Job? = null

    fun prepare(track: Track) {
        // Fields are joined with newlines before hashing, so a change to any of them, such as a
        // new duration, gives a different hash and a cache miss.
        val hash = sha256(listOf(track.title, track.artist, track.album, track.durationMs).joinToString("\n"))
        // For the same track and metadata this does nothing, so lyrics that are already shown are
        // not reloaded.
        if (_state.value.trackId == track.id && _state.value.queryHash == hash) return
        job?.cancel()
        currentTrack = track
        // A fresh state drops the lyrics, errors and alternatives left over from the previous
        // track.
        _state.value = OnlineLyricsState(track.id, hash)
        job = scope.launch {
            val cached = withContext(Dispatchers.IO) { dao.find(track.id, hash, CACHE_KIND) }
            // A missing row or a row that will not decode leaves the lyrics empty; nothing is
            // fetched from the network here.
            cached?.translatedLinesJson?.let { decode(it) }?.let { result ->
                _state.value = _state.value.copy(
                    syncedLyrics = result.syncedLyrics,
                    translatedLines = result.translatedLines,
                    provider = result.provider
                )
            }
        }
    }

    fun prepareNetease(track: Track, songId: String) {
        val hash = sha256(listOf(track.title, track.artist, track.album, track.durationMs).joinToString("\n"))
        // Returns early only if lyrics are already shown or a load is running, so a same-track
        // prepare that found nothing still leads to a fetch.
        if (
            _state.value.trackId == track.id &&
            _state.value.queryHash == hash &&
            (_state.value.hasOnlineLyrics || _state.value.loading)
        ) {
            return
        }
        job?.cancel()
        currentTrack = track
        _state.value = OnlineLyricsState(track.id, hash, loading = true)
        job = scope.launch {
            val cached = withContext(Dispatchers.IO) { dao.find(track.id, hash, CACHE_KIND) }
            // Only cached rows whose provider is the Netease label are reused; rows from other
            // providers fall through to a fetch that overwrites them.
            cached?.translatedLinesJson
                ?.let(::decode)
                ?.takeIf { it.provider == "网易云音乐" }
                ?.let { result ->
                    _state.value = _state.value.copy(
                        loading = false,
                        syncedLyrics = result.syncedLyrics,
                        translatedLines = result.translatedLines,
                        provider = result.provider
                    )
                    return@launch
                }

            when (val lyrics = withContext(Dispatchers.IO) { neteaseRepo.lyrics(songId) }) {
                is OnlineResult.Success -> {
                    val original = lyrics.value.original.orEmpty()
                    // Translated lines are keyed by timestamp, so when two share a time the later
                    // one wins.
                    val translatedByTime = LrcParser.parse(lyrics.value.translated.orEmpty())
                        .associate { it.timeMs to it.text }
                    // Pair each original line with the translation at the same time, allowing a small drift.
                    val translations = LrcParser.parse(original).map { line ->
                        translatedByTime[line.timeMs]
                            ?: translatedByTime.entries.firstOrNull { kotlin.math.abs(it.key - line.timeMs) <= 80 }?.value
                            ?: ""
                    }
                    val result = OnlineBilingualLyrics(original, translations, "网易云音乐")
                    // A blank original is not cached, so the next call fetches it again.
                    if (original.isNotBlank()) {
                        withContext(Dispatchers.IO) {
                            dao.upsert(
                                LyricsTranslation(
                                    trackId = track.id,
                                    lyricsHash = hash,
                                    targetLanguage = CACHE_KIND,
                                    sourceLanguage = result.provider,
                                    translatedLinesJson = encode(result),
                                    updatedAt = System.currentTimeMillis()
                                )
                            )
                        }
                    }
                    _state.value = _state.value.copy(
                        loading = false,
                        error = null,
                        syncedLyrics = original.takeIf { it.isNotBlank() },
                        translatedLines = translations,
                        provider = result.provider
                    )
                }
                is OnlineResult.Failure -> {
                    // The lyrics stay empty, because the state was reset when this load started.
                    _state.value = _state.value.copy(loading = false, error = "网易云歌词读取失败")
                }
            }
        }
    }

    fun search() {
        val track = currentTrack ?: return
        // A running search or Netease load blocks a new search.
        if (_state.value.loading) return
        job?.cancel()
        val request = _state.value
        job = scope.launch {
            _state.value = request.copy(loading = true, error = null)
            runCatching {
                val result = provider.search(track)
                withContext(Dispatchers.IO) {
                    dao.upsert(
                        LyricsTranslation(
                            trackId = track.id,
                            lyricsHash = request.queryHash,
                            targetLanguage = CACHE_KIND,
                            sourceLanguage = result.provider,
                            translatedLinesJson = encode(result),
                            updatedAt = System.currentTimeMillis()
                        )
                    )
                }
                // The state is only written after the cache row is saved, so a failed upsert
                // reports an error instead of lyrics.
                _state.value = _state.value.copy(
                    loading = false,
                    syncedLyrics = result.syncedLyrics,
                    translatedLines = result.translatedLines,
                    provider = result.provider
                )
            }
                .onFailure { throwable ->
                    // A cancelled search leaves the state to whatever cancelled it.
                    if (throwable is CancellationException) throw throwable
                    // Uses the exception message when it has one, otherwise a fixed fallback text.
                    _state.value = _state.value.copy(
                        loading = false,
                        error = throwable.message ?: "在线歌词搜索失败"
                    )
                }
        }
    }

    fun searchAlternatives() {
        val track = currentTrack ?: return
        // Only a running alternatives search blocks this; a plain search in progress is cancelled.
        if (_state.value.alternativesLoading) return
        job?.cancel()
        val request = _state.value
        job = scope.launch {
            // A Netease fetch cancelled above no longer loads.
            _state.value = request.copy(loading = false, alternativesLoading = true, alternativesError = null, alternatives = emptyList())
            // The task is invoked with the IO context's scope and runs off the main thread.
            runCatching { withContext(Dispatchers.IO) { SearchAlternativesTask(provider, track)(this) } }
                .onSuccess { alternatives ->
                    val latest = _state.value
                    // Results, like errors below, are dropped if another track or changed metadata
                    // was prepared meanwhile.
                    if (latest.trackId == track.id && latest.queryHash == request.queryHash) {
                        // Updates from the latest state, not from the snapshot, so changes made
                        // during the search are kept.
                        _state.value = latest.copy(alternativesLoading = false, alternatives = alternatives)
                    }
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    val latest = _state.value
                    if (latest.trackId == track.id && latest.queryHash == request.queryHash) {
                        _state.value = latest.copy(
                            alternativesLoading = false,
                            alternativesError = throwable.message ?: "在线歌词候选搜索失败"
                        )
                    }
                }
        }
    }

    /**
     * Shows the chosen alternative at once, then caches it in the background under the hash of the
     * state at call time.
     */
    fun selectAlternative(key: String) {
        val request = _state.value
        val track = currentTrack ?: return
        // An unknown key, or one that is not among the listed alternatives, does nothing.
        val selected = request.alternatives.firstOrNull { it.key == key } ?: return
        // Cancels any pending alternatives search so its results cannot replace the choice.
        job?.cancel()
        _state.value = request.copy(
            loading = false,
            alternativesLoading = false,
            alternatives = emptyList(),
            syncedLyrics = selected.lyrics.syncedLyrics,
            translatedLines = selected.lyrics.translatedLines,
            provider = selected.lyrics.provider,
            error = null,
            alternativesError = null
        )
        job = scope.launch {
            withContext(Dispatchers.IO) {
                dao.upsert(
                    LyricsTranslation(
                        trackId = track.id,
                        lyricsHash = request.queryHash,
                        targetLanguage = CACHE_KIND,
                        sourceLanguage = selected.lyrics.provider,
                        translatedLinesJson = encode(selected.lyrics),
                        updatedAt = System.currentTimeMillis()
                    )
                )
            }
        }
    }

    fun dismissAlternatives() {
        // Clears only the alternative fields and leaves the shown lyrics and job untouched.
        _state.value = _state.value.copy(
            alternativesLoading = false,
            alternatives = emptyList(),
            alternativesError = null
        )
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null, alternativesError = null)
    }

    fun deleteForCurrentTrack() {
        val trackId = _state.value.trackId
        // A non-positive id is taken to mean that no track has been prepared.
        if (trackId <= 0L) return
        job?.cancel()
        job = scope.launch {
            // Only the track id is passed, not the hash or the cache kind.
            withContext(Dispatchers.IO) { dao.deleteForTrack(trackId) }
            // The state is cleared only after the delete returns, so a cancelled delete leaves the
            // old lyrics shown.
            _state.value = _state.value.copy(
                syncedLyrics = null,
                translatedLines = emptyList(),
                provider = "",
                loading = false,
                error = null,
                alternatives = emptyList(),
                alternativesLoading = false,
                alternativesError = null
            )
        }
    }

    fun cancel() {
        // Stops the running job without changing the state.
        job?.cancel()
    }

    /**
     * Produces the shape that decode reads: lyrics text, provider name, and a translations array
     * with one entry per original line.
     */
    private fun encode(value: OnlineBilingualLyrics): String = JSONObject().apply {
        put("lyrics", value.syncedLyrics)
        put("provider", value.provider)
        put("translations", JSONArray(value.translatedLines))
    }.toString()

    /**
     * Any parse error, such as a missing "lyrics" or "translations" key, yields null, which
     * callers treat as no cache.
     */
    private fun decode(raw: String): OnlineBilingualLyrics? = runCatching {
        val json = JSONObject(raw)
        val array = json.getJSONArray("translations")
        OnlineBilingualLyrics(
            syncedLyrics = json.getString("lyrics"),
            translatedLines = (0 until array.length()).map { if (array.isNull(it)) null else array.optString(it) },
            provider = json.optString("provider", "在线歌词")
        )
    }.getOrNull()

    /**
     * Gives 64 lowercase hex characters, two for each digest byte.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * Cache rows are found by this value, so changing it orphans every stored row.
         */
        private const val CACHE_KIND = "online-bilingual-kugou-lrclib-v1"
    }
}
