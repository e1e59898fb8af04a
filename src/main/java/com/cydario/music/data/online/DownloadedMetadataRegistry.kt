/*
 * Keeps a list of metadata for downloaded songs as one JSON array in SharedPreferences, and ties
 * each row to a file by its normalized path or by a case-insensitive display name plus size. Every
 * public method runs under one lock and reads the list through a cache keyed on the raw JSON
 * string. Every change goes through write, which refreshes that cache before storing. record puts
 * the new row first, copies its artwork into app storage and keeps at most 500 rows. remove and
 * pruneMissing drop rows, delete artwork no remaining row uses, and return the song IDs that are
 * left that are not blank.
 */
package com.cydario.music.data.online

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object DownloadedMetadataRegistry {
    private const val PREFS = "cydario_downloaded_metadata"
    private const val KEY = "entries"
    /**
     * Guards both cache fields and each read-modify-write of the preference, so concurrent record
     * and remove calls cannot overwrite each other's rows.
     */
    private val lock = Any()
    // The parsed list is cached against the raw JSON it came from, so repeated
    // reads skip reparsing until a write stores different content.
    private var cachedRaw: String? = null
    private var cachedEntries: List<DownloadedMetadata> = emptyList()

    fun resolve(context: Context, path: String, displayName: String, size: Long): DownloadedMetadata? = synchronized(lock) {
        val normalizedPath = normalize(path)
        val entries = read(context.applicationContext)
        // A path match wins over a name-and-size match, and a blank path skips path matching
        // entirely.
        entries.firstOrNull { normalizedPath.isNotBlank() && normalize(it.path) == normalizedPath }
            ?: entries.firstOrNull { it.displayName.equals(displayName, ignoreCase = true) && it.size == size }
    }

    fun songIds(context: Context): Set<String> = synchronized(lock) {
        read(context.applicationContext)
            .mapNotNull { entry -> entry.songId.takeIf(String::isNotBlank) }
            .toSet()
    }

    fun record(
        context: Context,
        path: String?,
        displayName: String,
        size: Long,
        title: String,
        artist: String,
        album: String,
        artworkFile: File?,
        songId: String,
        contentUri: String? = null
    ) = synchronized(lock) {
        val appContext = context.applicationContext
        val persistentArtwork = artworkFile
            ?.takeIf { it.isFile && it.length() > 0L }
            ?.let { source ->
                val directory = File(appContext.filesDir, "downloaded_artwork").apply { mkdirs() }
                // Only the letters and digits of songId are kept, so "12-34" gives
                // netease-1234.jpg; read relies on this name to recover a missing songId.
                val destination = File(directory, "netease-${songId.filter(Char::isLetterOrDigit)}.jpg")
                source.copyTo(destination, overwrite = true)
                Uri.fromFile(destination).toString()
            }
        // Rows matching the new one by path or by name and size are dropped first, so recording
        // the same download again replaces its row instead of duplicating it.
        val entries = read(appContext)
            .filterNot { entry ->
                (path != null && path.isNotBlank() && normalize(entry.path) == normalize(path)) ||
                    (entry.displayName.equals(displayName, ignoreCase = true) && entry.size == size)
            }
            .toMutableList()
            .apply {
                add(0, DownloadedMetadata(songId, path, displayName, size, title, artist, album, persistentArtwork, contentUri))
            }
            .take(500)
        write(appContext, entries)
    }

    fun remove(context: Context, path: String?, displayName: String?, size: Long): Set<String> = synchronized(lock) {
        val appContext = context.applicationContext
        val normalizedPath = normalize(path)
        val previous = read(appContext)
        // A null displayName never equals a stored name, so such a call can only match by path.
        val retained = previous.filterNot { entry ->
            (normalizedPath.isNotBlank() && normalize(entry.path) == normalizedPath) ||
                (entry.displayName.equals(displayName, ignoreCase = true) && entry.size == size)
        }
        // Preferences and artwork are touched only when a row was actually removed.
        if (retained.size != previous.size) {
            deleteOrphanedArtwork(previous, retained)
            write(appContext, retained)
        }
        // The IDs are returned even when nothing changed.
        retained.mapNotNull { it.songId.takeIf(String::isNotBlank) }.toSet()
    }

    /** Drops registry rows for files that no longer exist and returns the surviving song IDs. */
    fun pruneMissing(context: Context): Set<String> = synchronized(lock) {
        val appContext = context.applicationContext
        val previous = read(appContext)
        val retained = previous.filter { entry -> entryStillExists(appContext, entry) }
        if (retained.size != previous.size) {
            deleteOrphanedArtwork(previous, retained)
            write(appContext, retained)
        }
        retained.mapNotNull { it.songId.takeIf(String::isNotBlank) }.toSet()
    }

    private fun read(context: Context): List<DownloadedMetadata> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return emptyList()
        // String equality, so unchanged content returns the same cached list without parsing.
        if (raw == cachedRaw) return cachedEntries
        // Malformed JSON yields an empty list, and that result is cached against the bad string
        // until the next write replaces it.
        val parsed = runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                val artworkUri = item.optString("artworkUri").takeIf(String::isNotBlank)
                val songId = item.optString("songId").takeIf(String::isNotBlank)
                    ?: (artworkUri ?: "").substringAfterLast("netease-", "").substringBefore(".jpg")
                DownloadedMetadata(
                    songId = songId,
                    path = item.optString("path").takeIf(String::isNotBlank),
                    displayName = item.optString("displayName"),
                    size = item.optLong("size"),
                    title = item.optString("title"),
                    artist = item.optString("artist"),
                    album = item.optString("album"),
                    artworkUri = artworkUri,
                    contentUri = item.optString("contentUri").takeIf(String::isNotBlank)
                )
            }
        }.getOrDefault(emptyList())
        cachedRaw = raw
        cachedEntries = parsed
        return parsed
    }

    private fun write(context: Context, entries: List<DownloadedMetadata>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(
                JSONObject().apply {
                    put("songId", entry.songId)
                    // Null path and artwork are stored as empty strings, and read turns blank
                    // values back into null.
                    put("path", entry.path ?: "")
                    put("displayName", entry.displayName)
                    put("size", entry.size)
                    put("title", entry.title)
                    put("artist", entry.artist)
                    put("album", entry.album)
                    put("artworkUri", entry.artworkUri ?: "")
                    put("contentUri", entry.contentUri ?: "")
                }
            )
        }
        val raw = array.toString()
        // The cache is set before the asynchronous apply, so the next read sees these entries at
        // once.
        cachedRaw = raw
        cachedEntries = entries
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, raw).apply()
    }

    /**
     * For example, " C:\Music\A.MP3" becomes "c:/music/a.mp3", so separators, surrounding spaces
     * and case don't block a match.
     */
    private fun normalize(path: String?): String = path.orEmpty().replace('\\', '/').trim().lowercase()

    private fun entryStillExists(context: Context, entry: DownloadedMetadata): Boolean {
        // The first source that is available decides: a file path first, then a content URI, then
        // a MediaStore lookup.
        entry.path?.takeIf(String::isNotBlank)?.let { path ->
            return File(path).isFile
        }
        entry.contentUri?.takeIf(String::isNotBlank)?.let { value ->
            return runCatching {
                // A null descriptor, a zero length or any exception counts as missing.
                context.contentResolver.openAssetFileDescriptor(Uri.parse(value), "r")?.use { it.length != 0L } ?: false
            }.getOrDefault(false)
        }
        // Without a path or content URI, look the file up in MediaStore; an unavailable query counts as present.
        return runCatching {
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Media._ID),
                "${MediaStore.Audio.Media.DISPLAY_NAME} = ? AND ${MediaStore.Audio.Media.SIZE} = ?",
                arrayOf(entry.displayName, entry.size.toString()),
                null
            )?.use { cursor ->
                cursor.moveToFirst()
            } ?: true
        }.getOrDefault(true)
    }

    private fun deleteOrphanedArtwork(
        previous: List<DownloadedMetadata>,
        retained: List<DownloadedMetadata>
    ) {
        // Artwork still referenced by a kept row survives, even if a removed row pointed at the
        // same file.
        val retainedArtwork = retained.mapNotNull { it.artworkUri }.toSet()
        previous.mapNotNull { it.artworkUri }
            .filterNot(retainedArtwork::contains)
            .forEach { value ->
                runCatching {
                    // Only URIs whose path names an existing file are deleted, and any failure is
                    // ignored.
                    Uri.parse(value).path?.let(::File)?.takeIf(File::isFile)?.delete()
                }
            }
    }
}
