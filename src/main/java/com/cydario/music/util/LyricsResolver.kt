/*
 * Finds lyrics for a track on the IO dispatcher, trying embedded tags through TagReader first and
 * then sidecar files in the track's folder. Each outcome goes into a 128-entry LRU cache, keyed by
 * track identity, file state and SAF tree set. Found text stays cached until evicted or forgotten,
 * while a miss expires after thirty seconds. A per-key Mutex makes concurrent callers for one key
 * wait and then read the stored result.
 */
package com.cydario.music.util

import android.content.Context
import android.os.SystemClock
import android.util.LruCache
import com.cydario.music.data.model.Track
import com.cydario.music.data.scanner.TagReader
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object LyricsResolver {
    private data class CachedLyrics(val text: String?, val retryAfterMs: Long)

    private const val MISSING_RETRY_MS = 30_000L

    private val cache = LruCache<String, CachedLyrics>(128)

    private val locks = ConcurrentHashMap<String, Mutex>()

    suspend fun resolve(
        context: Context,
        track: Track,
        safTrees: List<String>
    ): String? = withContext(Dispatchers.IO) {
        val key = buildKey(track, safTrees)
        cachedValue(key)?.let { return@withContext it.text }
        val lock = locks.getOrPut(key) { Mutex() }
        try {
            lock.withLock {
                // Re-checks the cache after acquiring the lock, because a caller that held the
                // lock just before may already have stored the result.
                cachedValue(key)?.let { return@withLock it.text }
                val resolved = TagReader.readLyrics(context, track)
                    ?.takeIf { it.isNotBlank() }
                    ?: resolveSidecarLyrics(context, track, safTrees)
                val retryAfterMs =
                    if (resolved == null) SystemClock.elapsedRealtime() + MISSING_RETRY_MS else Long.MAX_VALUE
                synchronized(cache) { cache.put(key, CachedLyrics(resolved, retryAfterMs)) }
                resolved
            }
        } finally {
            // remove(key, lock) deletes the entry only while it still maps to this mutex, leaving
            // any newer mutex for the key untouched.
            locks.remove(key, lock)
        }
    }

    /** Drops what was found for [track] (under any key of its id), e.g. after its lyrics files were deleted. */
    fun forget(track: Track) = synchronized(cache) {
        cache.snapshot().keys.filter { it.startsWith("${track.id}:") }.forEach(cache::remove)
    }

    // Misses are cached as well; they expire once their retry time has passed.
    private fun cachedValue(key: String): CachedLyrics? {
        val cached = synchronized(cache) { cache.get(key) } ?: return null
        if (cached.text != null) return cached
        if (SystemClock.elapsedRealtime() >= cached.retryAfterMs) {
            synchronized(cache) { cache.remove(key) }
            return null
        }
        return cached
    }

    private fun resolveSidecarLyrics(context: Context, track: Track, safTrees: List<String>): String? {
        // Falls back to the directory part of filePath, so /music/a/song.flac gives /music/a. A
        // path without a slash yields an empty folder and skips the sidecar lookup.
        val folderPath = track.folderPath.ifBlank { track.filePath.substringBeforeLast('/', "") }
        if (folderPath.isBlank()) return null

        val lyricsMap = runCatching {
            FolderArtResolver.buildLrcMapForPath(context, safTrees, folderPath)
        }.getOrDefault(emptyMap())
        if (lyricsMap.isEmpty()) return null

        val fileStem = track.filePath.substringAfterLast('/').substringBeforeLast('.')
            .takeIf { it.isNotBlank() }
        val titleStem = track.title.takeIf { it.isNotBlank() }
        val candidates = listOfNotNull(fileStem, titleStem)
            .map { it.lowercase(Locale.ROOT) }
            .distinct()

        for (candidate in candidates) {
            lyricsMap[candidate]?.let { return it }
            // Takes the first key in map iteration order where either string contains the other,
            // so the candidate "song" matches a key "song (live)".
            val fuzzy = lyricsMap.keys.firstOrNull { it.contains(candidate) || candidate.contains(it) }
            if (fuzzy != null) {
                lyricsMap[fuzzy]?.let { return it }
            }
        }
        return null
    }

    /**
     * Sorting safTrees keeps the key independent of tree order. A change in date, size or uri
     * produces a new key, so entries for the old file state are no longer hit.
     */
    private fun buildKey(track: Track, safTrees: List<String>): String =
        "${track.id}:${track.dateModified}:${track.size}:${track.uri}:${safTrees.sorted().hashCode()}"
}
