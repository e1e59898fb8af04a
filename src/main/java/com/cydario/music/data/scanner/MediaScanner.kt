/*
 * Rebuilds the stored track list from MediaStore's music rows. requestFullScan launches fullScan
 * on the scanner's own scope unless a scan is still active, dispose cancels that job, and fullScan
 * reports each stage through scanState. Rows outside the chosen scan folders are skipped, and each
 * kept row gets bitrate and sample rate from the file. Stored rows lend back play counts, ratings,
 * favorites, lyrics and artwork. Folder art, folder lyrics, deep tags and downloaded metadata are
 * layered on before one upsert, then deleteMissing gets the ids found and album covers are
 * resolved; any exception ends in the Error state.
 */
package com.cydario.music.data.scanner

import android.content.ContentUris
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.cydario.music.data.db.AppDatabase
import com.cydario.music.data.model.Track
import com.cydario.music.data.online.DownloadedMetadata
import com.cydario.music.data.online.DownloadedMetadataRegistry
import com.cydario.music.util.CoverResolver
import com.cydario.music.util.FolderArtResolver
import com.cydario.music.util.Prefs
import com.cydario.music.util.TextCleaner
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/** 规范化路径(统一分隔符 + 去掉尾部斜杠),用于判断歌曲是否位于所选文件夹内。 */
private fun normalizeFolderPath(p: String): String =
    p.replace('\\', '/').trim().trimEnd('/')

/** 歌曲路径是否以扫描根为前缀(直接或递归子目录内)。 */
private fun isPathInsideFolder(filePath: String, folderPath: String): Boolean {
    val f = normalizeFolderPath(filePath)
    val r = normalizeFolderPath(folderPath)
    // Blank inputs never match. A folder matches itself or anything under "root/", so "/Music"
    // contains "/Music/a.mp3" but not "/Music2/a.mp3". The comparison ignores case, and
    // backslashes count as slashes.
    if (f.isBlank() || r.isBlank()) return false
    return f.equals(r, ignoreCase = true) || f.startsWith("$r/", ignoreCase = true)
}

/**
 * The default scope uses a SupervisorJob on Dispatchers.IO, so one failed child does not cancel
 * the scope for later scans.
 */
class MediaScanner(
    private val context: Context,
    private val db: AppDatabase,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {
    private val _scanState = MutableStateFlow<ScanState>(ScanState.Idle)
    val scanState: StateFlow<ScanState> = _scanState
    private var scanJob: Job? = null

    fun requestFullScan() {
        // A second request while a scan is running is ignored rather than queued. A finished or
        // cancelled job allows a new launch.
        if (scanJob?.isActive == true) return
        scanJob = scope.launch { fullScan() }
    }

    /**
     * This can also be called directly, but such calls are not tracked in scanJob, so
     * requestFullScan's guard and dispose do not see them.
     */
    suspend fun fullScan() = withContext(Dispatchers.IO) {
        try {
            val resolver = context.contentResolver
            val proj = arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.RELATIVE_PATH,
                MediaStore.Audio.Media.BITRATE,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.GENRE
            )
            _scanState.value = ScanState.Scanning(0, 0, "准备扫描")
            val prefs = Prefs.get(context)
            val selectedFolders = Prefs.scanFolders(prefs)
            // Chosen folders are tree URIs. Each is converted to a normalized file-system path,
            // and any that cannot be converted are dropped.
            val allowedPrefixes = selectedFolders
                .mapNotNull { FolderArtResolver.treeUriToFsPath(it) }
                .map { normalizeFolderPath(it) }
                .distinct()

            // If folders were chosen but none could be converted, the scan fails through the catch
            // below instead of importing every file.
            if (selectedFolders.isNotEmpty() && allowedPrefixes.isEmpty()) {
                throw IllegalStateException("无法识别已选择的媒体库文件夹，请重新选择扫描范围")
            }

            val tracks = mutableListOf<Track>()
            val downloadedMetadataById = mutableMapOf<Long, DownloadedMetadata>()
            val baseNameById = mutableMapOf<Long, String>()
            // Newest rows come first, which is also the order of the tracks and of the progress
            // count.
            val sort = "${MediaStore.Audio.Media.DATE_ADDED} DESC"
            resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj,
                "${MediaStore.Audio.Media.IS_MUSIC} != 0", null, sort)?.use { c ->
                val idC = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val titleC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                val artC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                val albC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
                val albArtC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ARTIST)
                val albIdC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
                val durC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                val sizeC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
                val addC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)
                val modC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)
                val dataC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                val relC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.RELATIVE_PATH)
                val brC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.BITRATE)
                val yearC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR)
                val trackC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK)
                val genreC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.GENRE)
                val displayNameC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                // Counts every music row, including rows later skipped by the folder filter, so
                // the progress total can exceed the number imported.
                val totalRows = c.count
                var index = 0
                while (c.moveToNext()) {
                    index++
                    if (index == 1 || index % 12 == 0 || index == totalRows) {
                        _scanState.value = ScanState.Scanning(index, totalRows, "读取媒体文件")
                    }
                    val id = c.getLong(idC)
                    val path = c.getString(dataC) ?: ""
                    val rel = c.getString(relC) ?: ""
                    val displayName = c.getString(displayNameC) ?: ""
                    // A null TITLE falls back to the display name without its extension, or to
                    // "unknown" when that is blank.
                    val mediaTitle = c.getString(titleC) ?: displayName
                        .substringBeforeLast('.')
                        .ifBlank { "unknown" }
                    val fallbackTitle = displayName.substringBeforeLast('.').ifBlank { "unknown" }
                    val cleanedTitle = TextCleaner.clean(mediaTitle, fallbackTitle)
                    // This is the key for folder lyrics matching: the display name, or else the
                    // cleaned title, without extension and lowercased, so "Song.FLAC" gives
                    // "song".
                    baseNameById[id] = displayName.ifBlank { cleanedTitle }
                        .substringBeforeLast('.')
                        .lowercase()
                    // Without a DATA path, the path is rebuilt from RELATIVE_PATH; for example,
                    // "Music/Live/" and "a.flac" give "/storage/emulated/0/Music/Live/a.flac".
                    // With neither, the cleaned title is used as the path.
                    val logicalPath = when {
                        path.isNotEmpty() -> path
                        rel.isNotEmpty() -> "/storage/emulated/0/$rel${displayName.ifBlank { mediaTitle }}"
                        else -> cleanedTitle
                    }
                    // Resolved before the folder filter, so it is also looked up for rows that are
                    // then skipped. Only kept tracks use it later.
                    val downloadedMeta = DownloadedMetadataRegistry.resolve(
                        context = context,
                        path = logicalPath,
                        displayName = displayName,
                        size = c.getLong(sizeC),
                    )
                    if (downloadedMeta != null) downloadedMetadataById[id] = downloadedMeta
                    // With no usable scan folders every music row is kept. Otherwise the logical
                    // path must lie inside one of them.
                    if (allowedPrefixes.isNotEmpty() && allowedPrefixes.none {
                            isPathInsideFolder(logicalPath, it)
                        }
                    ) continue
                    // Uses the parent directory of the logical path. When it has none, this falls
                    // back to RELATIVE_PATH up to its last slash, or an empty string.
                    val folder = File(logicalPath).parent ?: rel.substringBeforeLast('/', "")
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                    val format = TagReader.detectFormat(logicalPath)
                    // Opens each kept file with MediaMetadataRetriever, so this step costs one
                    // file open per track.
                    val facts = readMediaFacts(uri)
                    val fallbackBitrate = c.getInt(brC)
                    tracks.add(Track(
                        id = id,
                        uri = uri.toString(),
                        title = cleanedTitle,
                        artist = TextCleaner.clean(c.getString(artC)),
                        album = TextCleaner.clean(c.getString(albC)),
                        albumArtist = TextCleaner.clean(c.getString(albArtC)),
                        genre = TextCleaner.clean(c.getString(genreC)),
                        year = c.getInt(yearC),
                        trackNo = c.getInt(trackC) % 1000,
                        discNo = c.getInt(trackC) / 1000,
                        albumId = c.getLong(albIdC),
                        durationMs = c.getLong(durC),
                        bitrate = facts.bitrate ?: fallbackBitrate,
                        sampleRate = facts.sampleRate ?: 0,
                        format = format,
                        filePath = logicalPath,
                        folderPath = folder,
                        folderName = TextCleaner.clean(File(folder).name),
                        size = c.getLong(sizeC),
                        dateAdded = c.getLong(addC),
                        dateModified = c.getLong(modC),
                        // User data starts empty; rows already stored keep theirs below.
                        playCount = 0,
                        rating = 0,
                        favorite = false,
                        replayGainTrack = null,
                        replayGainAlbum = null,
                        lyrics = null,
                        hasEmbeddedArt = false,
                    ))
                }
            }

            // An empty result calls clear() on the track table instead of merging.
            if (tracks.isEmpty()) {
                db.trackDao().clear()
            } else {
                val dao = db.trackDao()
                // A snapshot of stored rows by id, used to carry user data into the new rows.
                val existingById = dao.observeAll().first().associateBy { it.id }
                // Art and lyrics use the chosen scan folders, or the saf_trees preference set when
                // none are chosen. With neither, both maps stay empty.
                val safTrees = Prefs.scanFolders(prefs).toList()
                    .ifEmpty { prefs.getStringSet("saf_trees", emptySet())?.toList() ?: emptyList() }
                // Folder art is resolved once per distinct non-blank folder and shared by every
                // track in it.
                val folderArtMap = if (safTrees.isNotEmpty()) {
                    tracks.map { it.folderPath }.distinct().filter { it.isNotBlank() }
                        .associateWith { folder ->
                            FolderArtResolver.resolveForPath(context, safTrees, folder)
                        }
                } else emptyMap()
                val folderLrcLyricsById = if (safTrees.isNotEmpty() && baseNameById.isNotEmpty()) {
                    val map = mutableMapOf<Long, String>()
                    // Build one lyrics map per distinct folder.
                    tracks.groupBy { it.folderPath }.forEach { (folder, group) ->
                        val lrcMap = FolderArtResolver.buildLrcMapForPath(context, safTrees, folder)
                        if (lrcMap.isEmpty()) return@forEach
                        group.forEach { track ->
                            val base = baseNameById[track.id]?.lowercase() ?: return@forEach
                            // An exact base-name match wins. Otherwise the first lyrics key that
                            // contains the base name, or is contained in it, is used, so "song"
                            // can match a key "song (live)".
                            val direct = lrcMap[base]
                            val lyrics = direct ?: lrcMap.keys.firstOrNull { key ->
                                key.contains(base) || base.contains(key)
                            }?.let { lrcMap[it] }
                            if (lyrics != null) map[track.id] = lyrics
                        }
                    }
                    map
                } else emptyMap()
                val merged = tracks.map { track ->
                    val old = existingById[track.id]
                    val folderArt = folderArtMap[track.folderPath]
                    val artworkUri = when {
                        !track.artworkUri.isNullOrBlank() -> track.artworkUri
                        else -> folderArt
                    }
                    // Existing rows keep their play history, rating, favorite, ReplayGain and
                    // embedded-art flag. Fresh folder lyrics replace stored lyrics, and stored
                    // artwork is kept only when no new artwork was found.
                    if (old != null) {
                        track.copy(
                            lastPlayed = old.lastPlayed,
                            playCount = old.playCount,
                            rating = old.rating,
                            favorite = old.favorite,
                            replayGainTrack = old.replayGainTrack,
                            replayGainAlbum = old.replayGainAlbum,
                            lyrics = folderLrcLyricsById[track.id] ?: old.lyrics,
                            hasEmbeddedArt = old.hasEmbeddedArt,
                            artworkUri = artworkUri ?: old.artworkUri
                        )
                    } else {
                        track.copy(lyrics = folderLrcLyricsById[track.id], artworkUri = artworkUri)
                    }
                }
                // Deep tags are read for every track only when enabled; WAV files are always read.
                _scanState.value = ScanState.Scanning(
                    tracks.size,
                    tracks.size,
                    "整理标签与封面"
                )
                val deepEnabled = Prefs.deepTagsEnabled(prefs)
                // Downloaded metadata is applied after the deep tags, so its non-blank fields
                // override them. Its artist also fills albumArtist, and its artwork marks the
                // track as having embedded art.
                val mergedWithDeepTags = merged.map { track ->
                    val resolved = when {
                        deepEnabled -> TagReader.readDeep(context, track).applyTo(track)
                        track.format.equals("WAV", ignoreCase = true) -> TagReader.readDeep(context, track).applyTo(track)
                        else -> track
                    }
                    val downloadedMeta = downloadedMetadataById[track.id]
                    if (downloadedMeta == null) resolved else resolved.copy(
                        title = downloadedMeta.title.ifBlank { resolved.title },
                        artist = downloadedMeta.artist.ifBlank { resolved.artist },
                        album = downloadedMeta.album.ifBlank { resolved.album },
                        albumArtist = downloadedMeta.artist.ifBlank { resolved.albumArtist },
                        hasEmbeddedArt = resolved.hasEmbeddedArt || downloadedMeta.artworkUri != null,
                        artworkUri = downloadedMeta.artworkUri ?: resolved.artworkUri,
                    )
                }
                _scanState.value = ScanState.Scanning(
                    tracks.size,
                    tracks.size,
                    "写入音乐库"
                )
                // All merged rows are written in one upsert before deleteMissing is given the ids
                // seen in this scan.
                dao.upsertAll(mergedWithDeepTags)
                val currentIds = tracks.map { it.id }.toSet()
                dao.deleteMissing(currentIds.toList())
                // Warm the cover cache for every album found in the scan.
                val albumIds = mergedWithDeepTags.asSequence()
                    .map { it.albumId }
                    .filter { it > 0L }
                    .distinct()
                    .toList()
                // Progress here is shown at the first album, every 4th index and the last one, so
                // 10 albums report 1, 5, 9 and 10.
                albumIds.forEachIndexed { index, albumId ->
                    if (index == 0 || index % 4 == 0 || index == albumIds.lastIndex) {
                        _scanState.value = ScanState.Scanning(
                            index + 1,
                            albumIds.size,
                            "生成封面缩略图"
                        )
                    }
                    CoverResolver.resolve(context, albumId)
                }
            }
            // Done carries the number of tracks kept after folder filtering.
            _scanState.value = ScanState.Done(tracks.size)
        } catch (e: Exception) {
            // An exception without a message is reported as "scan failed".
            _scanState.value = ScanState.Error(e.message ?: "scan failed")
        }
    }

    /**
     * Each call creates its own retriever and releases it in finally. Any failure opening the file
     * gives empty facts, so the caller falls back to MediaStore values.
     */
    private fun readMediaFacts(uri: Uri): MediaFacts {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(context, uri)
            // Non-positive or unparsable values count as unknown.
            val bitrate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
                ?.toIntOrNull()
                ?.takeIf { it > 0 }
            // Sample rate is read only on API 31 (S) and later, and earlier versions always report
            // null.
            val sampleRate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE)
                    ?.toIntOrNull()
                    ?.takeIf { it > 0 }
            } else {
                null
            }
            MediaFacts(bitrate = bitrate, sampleRate = sampleRate)
        } catch (_: Exception) {
            MediaFacts()
        } finally {
            runCatching { mmr.release() }
        }
    }

    /**
     * Cancels only the job started by requestFullScan.
     */
    fun dispose() { scanJob?.cancel() }
}
