/*
 * Resolves a track's embedded cover art to a file URI string, caching results in an LRU memory map
 * and in image files under the app's files directory. peek checks memory and then disk without
 * reading the media. resolve calls peek, then skips tracks whose no-art deadline has not yet
 * passed. It then takes a per-key mutex, checks again, extracts the picture bytes and writes them
 * through a temporary file.
 */
package com.cydario.music.util

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import android.util.LruCache
import com.cydario.music.data.model.Track
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 持久化缓存「文件内置 / 内嵌图」解析结果，避免重复 MediaMetadataRetriever。
 */
object EmbeddedCoverResolver {
    private val memoryCache = LruCache<String, String>(256)
    private val resolveLocks = ConcurrentHashMap<String, Mutex>()

    /** 无内嵌图的曲目：key -> elapsedRealtime 截止时间，在此之前不再尝试提取 */
    private val noArtUntil = ConcurrentHashMap<String, Long>()

    private const val NEGATIVE_CACHE_MS = 5 * 60 * 1000L

    /**
     * Because the key includes dateModified, an edited file gets a new key and cache file; for
     * example, id 42 modified at 1000 gives "42_1000".
     */
    private fun key(track: Track): String = "${track.id}_${track.dateModified}"

    /** 仅内存/磁盘命中，不做 MediaMetadataRetriever */
    fun peek(context: Context, track: Track): String? {
        val k = key(track)
        memoryCache.get(k)?.let { uri ->
            val path = Uri.parse(uri).path
            val cached = path?.let { File(it) }
            // A memory entry whose file is gone or empty is evicted, and the disk is checked next.
            if (cached != null && cached.isFile && cached.length() > 0L) {
                return uri
            }
            memoryCache.remove(k)
        }
        val file = cacheFile(context, k)
        if (file.isFile && file.length() > 0L) {
            val uri = Uri.fromFile(file).toString()
            memoryCache.put(k, uri)
            return uri
        }
        return null
    }

    suspend fun resolve(context: Context, track: Track): String? = withContext(Dispatchers.IO) {
        peek(context, track)?.let { return@withContext it }

        val k = key(track)
        val now = SystemClock.elapsedRealtime()
        noArtUntil[k]?.let { until ->
            if (now < until) return@withContext null
            // The two-argument remove clears the entry only if it still holds this deadline, so a
            // newer deadline written concurrently survives.
            noArtUntil.remove(k, until)
        }

        val mutex = resolveLocks.getOrPut(k) { Mutex() }
        val result = mutex.withLock {
            // A coroutine that waited on the lock may find the file another one just wrote.
            peek(context, track)?.let { return@withLock it }

            val bytes = try {
                // The content URI is tried first, with the file path as fallback; any throw from
                // the fallback or from reading becomes null through the catch.
                MediaMetadataRetriever().use { retriever ->
                    runCatching { retriever.setDataSource(context, Uri.parse(track.uri)) }
                        .onFailure { retriever.setDataSource(track.filePath) }
                    retriever.embeddedPicture
                }
            } catch (_: Throwable) {
                null
            }

            if (bytes == null || bytes.isEmpty()) {
                // No art and a failed extraction are treated alike: further tries are blocked for
                // 300000 ms.
                noArtUntil[k] = SystemClock.elapsedRealtime() + NEGATIVE_CACHE_MS
                return@withLock null
            }

            val file = cacheFile(context, k)
            // Writing to a temp file and renaming keeps half-written bytes out of the path that
            // peek reads; a copy is used if the rename fails.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            runCatching {
                file.parentFile?.mkdirs()
                tmp.outputStream().use { it.write(bytes) }
                if (!tmp.renameTo(file)) {
                    tmp.copyTo(file, overwrite = true)
                    tmp.delete()
                }
                Uri.fromFile(file).toString()
            }.getOrNull()?.also { uri ->
                memoryCache.put(k, uri)
                noArtUntil.remove(k)
            }
        }
        // The lock entry is dropped when this call finishes, so the map does not keep a mutex for
        // every key ever resolved.
        resolveLocks.remove(k)
        result
    }

    private fun cacheFile(context: Context, key: String): File {
        return File(File(context.filesDir, "embedded_art"), "$key.img")
    }
}
