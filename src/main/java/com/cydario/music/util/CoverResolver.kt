/*
 * Resolves album cover art to a file URI string. It checks an in-memory LRU, then an index of the
 * on-disk cache, then MediaStore. primeMemoryIndex fills that index from files already cached, so
 * peek answers without I/O. resolve lets one caller per album load at a time, and resolveUncached
 * writes a JPEG and records it in both maps. A miss is remembered for 30 seconds.
 */
package com.cydario.music.util

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Lazy cover art:
 * 1. In-memory album art key cache (不访问磁盘)
 * 2. 磁盘缓存命中时预热内存索引
 * 3. 未命中：单次 MediaStore 拉取并持久化，并发请求合并
 */
object CoverResolver {

    private const val CACHE_SUBDIR = "albumart"
    private const val NEGATIVE_CACHE_MS = 30_000L

    private val memoryCache = LruCache<Long, String>(256)
    private val diskIndex = ConcurrentHashMap<Long, String>()
    private val resolveLocks = ConcurrentHashMap<Long, Mutex>()
    /**
     * Maps album id to an elapsedRealtime deadline; before it passes, resolve returns null for
     * that album.
     */
    private val noCoverUntil = ConcurrentHashMap<Long, Long>()

    /**
     * Neither lookup touches the file system.
     */
    fun peek(albumId: Long): String? =
        memoryCache.get(albumId) ?: diskIndex[albumId]

    fun primeMemoryIndex(context: Context) {
        val dir = File(context.cacheDir, CACHE_SUBDIR)
        dir.listFiles()?.forEach { file ->
            val albumId = file.nameWithoutExtension.toLongOrNull() ?: return@forEach
            if (file.isFile && file.length() > 0) {
                diskIndex[albumId] = Uri.fromFile(file).toString()
            }
        }
    }

    suspend fun resolve(context: Context, albumId: Long): String? {
        if (albumId <= 0) return null
        val now = SystemClock.elapsedRealtime()
        noCoverUntil[albumId]?.let { until ->
            if (now < until) return null
            // Removes the entry only if it still holds this expired deadline, so a newer one set
            // concurrently survives.
            noCoverUntil.remove(albumId, until)
        }
        peek(albumId)?.let { return it }

        val lock = resolveLocks.getOrPut(albumId) { Mutex() }
        return lock.withLock {
            // Checking again under the lock lets callers that waited return the first caller's
            // stored result instead of loading again.
            peek(albumId) ?: resolveUncached(context, albumId)
        }.also { resolveLocks.remove(albumId) }
    }

    private suspend fun resolveUncached(context: Context, albumId: Long): String? {
        val fromDisk = withContext(Dispatchers.IO) {
            val file = cacheFile(context, albumId)
            if (file.isFile && file.length() > 0) {
                Uri.fromFile(file).toString()
            } else {
                // A zero-length file is not a usable cover, so it is removed before a fresh load.
                if (file.exists()) file.delete()
                null
            }
        }
        if (fromDisk != null) {
            memoryCache.put(albumId, fromDisk)
            diskIndex[albumId] = fromDisk
            return fromDisk
        }

        val resolved = withContext(Dispatchers.IO) {
            try {
                val bitmap = loadBitmap(context, albumId) ?: return@withContext null
                val file = cacheFile(context, albumId)
                file.parentFile?.mkdirs()
                val written = file.outputStream().use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out)
                }
                // compress returning false means no JPEG was produced, so the file is removed.
                if (written) Uri.fromFile(file).toString() else { file.delete(); null }
            } catch (e: Exception) {
                // A file left part-written would be taken as a hit next time.
                cacheFile(context, albumId).delete()
                null
            }
        }

        if (resolved != null) {
            memoryCache.put(albumId, resolved)
            diskIndex[albumId] = resolved
            noCoverUntil.remove(albumId)
        } else {
            // A miss at 100000 ms blocks new attempts until 130000 ms.
            noCoverUntil[albumId] = SystemClock.elapsedRealtime() + NEGATIVE_CACHE_MS
        }
        return resolved
    }

    private fun cacheFile(context: Context, albumId: Long): File =
        File(File(context.cacheDir, CACHE_SUBDIR), "${albumId}.jpg")

    private fun loadBitmap(context: Context, albumId: Long): Bitmap? {
        // On Android 10 and later a 512 by 512 thumbnail is tried first; otherwise the legacy
        // albumart URI is decoded, and any failure yields null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val uri = ContentUris.withAppendedId(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                albumId,
            )
            runCatching {
                context.contentResolver.loadThumbnail(uri, Size(512, 512), null)
            }.getOrNull()?.let { return it }
        }
        return runCatching {
            context.contentResolver.openInputStream(
                Uri.parse("content://media/external/audio/albumart/$albumId"),
            )?.use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }
}
