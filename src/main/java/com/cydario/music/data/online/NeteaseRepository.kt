package com.cydario.music.data.online

import android.content.Context

import com.cydario.music.data.model.SourceArtist

import org.json.JSONArray
import org.json.JSONObject

private const val RECENT_PREFS = "netease_recent_playback"

private const val RECENT_KEY = "songs"

/**
 * A missing key, or any malformed entry, yields an empty list. One bad song drops the whole
 * history, not just that entry.
 */
private fun loadRecentSongs(context: Context): List<NeteaseSong> = runCatching {
    val raw = context.getSharedPreferences(RECENT_PREFS, Context.MODE_PRIVATE)
        .getString(RECENT_KEY, null) ?: return@runCatching emptyList()
    val array = JSONArray(raw)
    List(array.length()) { index ->
        val item = array.getJSONObject(index)
        val artistArray =
            item.optJSONArray("artists") ?: org.json.JSONArray()
        val artists =
            List(artistArray.length()) { artistIndex ->
                val artist = artistArray.getJSONObject(artistIndex)
                SourceArtist(
                    id = artist.optString("id"),
                    name = artist.optString("name"),
                )
            }
        // Restored songs are always marked playable but unavailable. Blank stored strings turn
        // back into null.
        NeteaseSong(
            id = item.getString("id"),
            title = item.optString("title"),
            artist = item.optString("artist"),
            album = item.optString("album"),
            durationMs = item.optLong("durationMs"),
            artworkUrl = item.optString("artworkUrl").ifBlank { null },
            isPlayable = true,
            available = false,
            artistId = item.optString("artistId").ifBlank { null },
            albumId = item.optString("albumId").ifBlank { null },
            artists = artists,
        )
    }
}.getOrDefault(emptyList())

/**
 * This overwrites the entire stored list. Null fields are written as empty strings, which loading
 * maps back to null.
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
    context.getSharedPreferences(RECENT_PREFS, Context.MODE_PRIVATE)
        .edit().putString(RECENT_KEY, array.toString()).apply()
}

/**
 * Cached search results go stale after 120 seconds.
 */
private const val SEARCH_CACHE_TTL_MS = 120_000L

private const val SEARCH_CACHE_MAX_ENTRIES = 12

private const val SEARCH_REQUEST_GAP_MS = 180L

// Delay before retrying a playlist request after a transient failure, or null if it should not be retried.
private fun playlistRetryDelayMs(failure: OnlineFailure): Long? = when (failure) {
    is OnlineFailure.RateLimited -> failure.retryAfterMs?.coerceIn(700L, 2_500L) ?: 1_200L
    OnlineFailure.Timeout -> 900L
    is OnlineFailure.Server -> {
        // Only codes 429, 500 and 503, or messages containing one of these markers, count as busy.
        // The "busy" match ignores case.
        val busy = failure.code in setOf("429", "500", "503") ||
            failure.message?.contains("繁忙") == true ||
            failure.message?.contains("频繁") == true ||
            failure.message?.contains("busy", true) == true
        // Other server errors are not retried.
        if (busy) 1_200L else null
    }
    else -> null
}
