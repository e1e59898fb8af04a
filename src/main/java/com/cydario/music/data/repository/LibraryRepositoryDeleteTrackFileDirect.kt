/*
 * Deletes a track's audio file according to its URI scheme. Only when that deletion succeeds does
 * it remove the track from every playlist and from the track table.
 */
package com.cydario.music.data.repository

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.cydario.music.data.model.Track
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Hapus berkas lagu langsung: content/SAF & file-system. @return true bila file berhasil dihapus dari perangkat. */
internal suspend fun LibraryRepository.deleteTrackFileDirect(track: Track): Boolean = withContext(Dispatchers.IO) {
    val uri = Uri.parse(track.uri)
    // Any exception from the scheme branches becomes false, so the library rows stay in place.
    val fileDeleted = runCatching {
        when (uri.scheme?.lowercase()) {
            "file" -> uri.path?.let { File(it).delete() } ?: false
            "content" -> {
                // A content URI is first deleted through the resolver. Zero affected rows or an
                // exception count as failure and fall back to DocumentFile deletion.
                val docDeleted = runCatching { context.contentResolver.delete(uri, null, null) > 0 }.getOrDefault(false)
                if (docDeleted) true else runCatching { DocumentFile.fromSingleUri(context, uri)?.delete() ?: false }.getOrDefault(false)
            }
            else -> track.filePath.takeIf { it.isNotBlank() }?.let { File(it).delete() } ?: false
        }
    }.getOrDefault(false)
    if (!fileDeleted) return@withContext false // berkas tidak terhapus: biarkan baris library tetap ada
    playlistDao.removeTrackEverywhere(track.id)
    trackDao.deleteByIds(listOf(track.id))
    true
}
