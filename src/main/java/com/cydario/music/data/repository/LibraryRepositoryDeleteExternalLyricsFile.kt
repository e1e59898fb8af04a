package com.cydario.music.data.repository

import android.net.Uri
import com.cydario.music.data.model.Track
import com.cydario.music.util.FolderArtResolver
import com.cydario.music.util.LyricsResolver
import com.cydario.music.util.Prefs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Hapus file lirik eksternal (.lrc/.txt) sidecar milik lagu. @return true bila ada file dihapus. */
internal suspend fun LibraryRepository.deleteExternalLyricsFile(track: Track): Boolean = withContext(Dispatchers.IO) {
    // Uses the file name without its extension, or the last URI segment if that is blank,
    // lowercased for case-insensitive matching. For example, "Song.MP3" becomes "song".
    val base = File(track.filePath).nameWithoutExtension
        .ifBlank { Uri.parse(track.uri).lastPathSegment?.substringBeforeLast('.').orEmpty() }
        .lowercase()
    // A blank base would be contained in every name, so every lyrics file would count as a fuzzy
    // match.
    if (base.isBlank()) return@withContext false
    var removed = false

    // Cocok persis dengan nama lagu diutamakan; selain itu hanya satu kandidat mirip yang diterima.
    fun <T> selectMatches(base: String, items: List<T>, nameOf: (T) -> String?): List<T> {
        // Extensions are compared ignoring case. Names without a dot give "" and are skipped.
        val lyrics = items.filter { nameOf(it)?.substringAfterLast('.', "")?.lowercase() in setOf("lrc", "txt") }
        val exact = lyrics.filter { nameOf(it)?.substringBeforeLast('.')?.lowercase() == base }
        if (exact.isNotEmpty()) return exact
        val fuzzy = lyrics.filter {
            val name = nameOf(it)?.substringBeforeLast('.')?.lowercase().orEmpty()
            name.isNotBlank() && (name.contains(base) || base.contains(name))
        }
        // Several similar names are ambiguous, so none of them is deleted.
        return if (fuzzy.size == 1) fuzzy else emptyList()
    }

    // jalur File.
    File(track.filePath).parentFile?.takeIf { it.isDirectory }
        ?.listFiles()?.toList()
        ?.let { selectMatches(base, it) { f -> f.name } }
        ?.forEach { f -> if (runCatching { f.delete() }.getOrDefault(false)) removed = true }
    // jalur SAF (pohon terdaftar).
    val prefs = Prefs.get(context)
    // Searches both the scan folders and the saved SAF trees.
    val trees = (Prefs.scanFolders(prefs) + prefs.getStringSet("saf_trees", emptySet()).orEmpty()).toList()
    if (trees.isNotEmpty() && track.folderPath.isNotBlank()) {
        FolderArtResolver.findDir(context, trees, track.folderPath)?.listFiles()?.toList()
            ?.let { selectMatches(base, it) { df -> df.name } }
            ?.forEach { df -> if (runCatching { df.delete() }.getOrDefault(false)) removed = true }
    }
    // Stored and cached lyrics are cleared only when at least one file was actually deleted.
    if (removed) {
        trackDao.setLyrics(track.id, null)
        LyricsResolver.forget(track)
    }
    removed
}
