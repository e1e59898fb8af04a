/*
 * Serves the library, playlists and saved queues from the DAOs of one AppDatabase, mostly as Flows
 * that re-emit on change, while one-shot reads take the first emission of those flows. Writes
 * cover play counts, ratings and favorites, with a favorite flag mirrored into the favorite
 * playlist. They also cover playlist membership, kept as dense 0-based positions. M3U files are
 * imported by matching entries to stored tracks and exported to Downloads. Batch passes re-clean
 * stored text, re-read WAV or all tags through TagReader, and fill missing or legacy genres
 * online, writing back only rows that changed.
 */
package com.cydario.music.data.repository

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.cydario.music.data.db.AlbumRef
import com.cydario.music.data.db.AppDatabase
import com.cydario.music.data.db.FolderRef
import com.cydario.music.data.db.PlaylistDao
import com.cydario.music.data.db.PlaylistTrackCount
import com.cydario.music.data.db.QueueDao
import com.cydario.music.data.db.TrackDao
import com.cydario.music.data.model.PlaybackSourceMode
import com.cydario.music.data.model.Playlist
import com.cydario.music.data.model.PlaylistTrack
import com.cydario.music.data.model.QueueEntity
import com.cydario.music.data.model.QueueSlots
import com.cydario.music.data.model.Track
import com.cydario.music.data.scanner.TagEdits
import com.cydario.music.data.scanner.TagReader
import com.cydario.music.metadata.OnlineGenreClassifier
import com.cydario.music.util.TextCleaner
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take

/** 只取 Flow 发出的第一个值 (未发出则 null)。 */
private suspend fun <T> Flow<T>.firstOrNullFlow(): T? {
    // Returns null when the flow completes without emitting, where first() would throw
    // NoSuchElementException instead.
    var result: T? = null
    // Room's flows never complete, so only the first emission (the current rows) is taken.
    take(1).collect { result = it }
    return result
}

/**
 * Holds the Context used for content resolver and tag access, and the database whose DAOs are
 * fetched once below and reused by every method.
 */
class LibraryRepository(
    internal val context: Context,
    val db: AppDatabase,
) {
    internal val trackDao = db.trackDao()
    internal val playlistDao = db.playlistDao()
    private val queueDao = db.queueDao()
    private val onlineGenreClassifier = OnlineGenreClassifier()

    /** 专辑封面 URI（MediaStore albumart） */
    fun albumArtUri(albumId: Long): String =
        "content://media/external/audio/albumart/$albumId"

    // ---------------- 查询（全部 Flow 响应式） ----------------

    fun observeAllTracks(): Flow<List<Track>> = trackDao.observeAll()
    fun observeAlbums(): Flow<List<AlbumRef>> = trackDao.observeAlbums()
    /**
     * Genres here, and the artist and genre track lists below, are built from the full
     * observeAll() flow rather than from a dedicated DAO query.
     */
    fun observeGenres(): Flow<List<String>> = GenreListFlow(trackDao.observeAll())
    fun observeFolders(): Flow<List<FolderRef>> = trackDao.observeFolders()

    fun observeByAlbum(album: String, artist: String): Flow<List<Track>> =
        trackDao.observeByAlbum(album, artist)
    fun observeByArtist(artist: String): Flow<List<Track>> = ArtistTracksFlow(trackDao.observeAll(), artist)
    /** 艺术家封面：有真实封面的歌曲优先。 */
    suspend fun firstByArtist(artist: String): Track? =
        observeByArtist(artist).first().maxByOrNull { track ->
            when {
                // Scores each track 2 when it has embedded art or a non-blank artworkUri, plus 1
                // for a positive albumId. For example, embedded art with albumId 7 scores 3 and
                // beats an album-only track at 1. Ties go to the first track in list order, and an
                // artist with no tracks gives null.
                track.hasEmbeddedArt -> 2
                !track.artworkUri.isNullOrBlank() -> 2
                else -> 0
            } + if (track.albumId > 0L) 1 else 0
        }
    fun observeByGenre(genre: String): Flow<List<Track>> = GenreTracksFlow(trackDao.observeAll(), genre)
    fun observeByFolder(folderPath: String): Flow<List<Track>> = trackDao.observeByFolder(folderPath)
    fun observeByFolderName(name: String): Flow<List<Track>> = trackDao.observeByFolderName(name)
    fun observeByPathPrefix(dir: String): Flow<List<Track>> = trackDao.observeByPathPrefix(dir)
    fun search(q: String): Flow<List<Track>> = trackDao.search(q)
    /**
     * Recent and most-played lists are capped at 200 rows, and TopRated passes 4 as the minimum
     * rating.
     */
    fun observeSmart(kind: SmartKind): Flow<List<Track>> = when (kind) {
        SmartKind.RecentlyAdded -> trackDao.observeRecentlyAdded(200)
        SmartKind.RecentlyPlayed -> trackDao.observeRecentlyPlayed(200)
        SmartKind.MostPlayed -> trackDao.observeMostPlayed(200)
        SmartKind.Favorites -> trackDao.observeFavorites()
        SmartKind.TopRated -> trackDao.observeRated(4)
    }

    suspend fun trackById(id: Long): Track? = trackDao.byId(id)

    /** 专辑封面可信度：albumId 有效且只对应一个专辑名时才信任。 */
    suspend fun isAlbumArtworkTrustworthy(albumId: Long): Boolean {
        // Ids of zero or below are treated as no album.
        if (albumId <= 0L) return false
        // Trusted only when exactly one album name uses this id. Zero names (no tracks) or two or
        // more names sharing the id both return false.
        return trackDao.distinctAlbumCount(albumId) == 1
    }

    /** 文件已删除后，把旧歌从曲库和所有歌单中清掉。 */
    suspend fun forgetDeletedTrack(trackId: Long) {
        withContext(Dispatchers.IO) {
            // Playlist rows go first, so no playlist is left pointing at a track row that is
            // already gone.
            playlistDao.removeTrackEverywhere(trackId)
            trackDao.deleteByIds(listOf(trackId))
        }
    }

    /** 清洗库中已存的文本字段，只写回有变化的曲目。 */
    suspend fun normalizeStoredText() {
        withContext(Dispatchers.IO) {
            // Works on one snapshot of all tracks. Data-class equality drops every copy whose
            // cleaned fields equal the stored ones.
            val changed = trackDao.observeAll().first().mapNotNull { track ->
                track.copy(
                    title = TextCleaner.clean(track.title, track.title),
                    artist = TextCleaner.clean(track.artist, track.artist),
                    album = TextCleaner.clean(track.album, track.album),
                    albumArtist = TextCleaner.clean(track.albumArtist, track.albumArtist),
                    genre = TextCleaner.clean(track.genre, track.genre),
                    folderName = TextCleaner.clean(track.folderName, track.folderName),
                    lyrics = TextCleaner.cleanMultiline(track.lyrics)
                ).takeIf { it != track }
            }
            // A single batch upsert, skipped entirely when nothing changed.
            if (changed.isNotEmpty()) trackDao.upsertAll(changed)
        }
    }

    /** WAV 文件的文本疑似乱码时重新读取标签，有变化才写回。 */
    suspend fun repairStoredWaveTags() {
        withContext(Dispatchers.IO) {
            // Only WAV rows whose text looks garbled are re-read from the file, and a re-read that
            // reproduces the same values is discarded.
            val repaired = trackDao.observeAll().first().asSequence()
                .filter { it.format.equals("WAV", ignoreCase = true) }
                .filter { it.hasSuspiciousWaveText() }
                .mapNotNull { track ->
                    TagReader.readDeep(context, track).applyTo(track).takeIf { it != track }
                }
                .toList()
            if (repaired.isNotEmpty()) trackDao.upsertAll(repaired)
        }
    }

    /** 含替换字符、连续问号或至少两个常见乱码字符时视为乱码。 */
    private fun Track.hasSuspiciousWaveText(): Boolean =
        listOf(title, artist, album, albumArtist).any { value ->
            '\uFFFD' in value || "??" in value ||
                value.count { it == '\u00A5' || it == '\u00A4' || it == '\u2030' || it in '\u0080' until '\u00A0' } >= 2
        }

    // ---------------- 队列持久化 ----------------

    fun observeQueues(): Flow<List<QueueEntity>> = queueDao.observeAll()
    suspend fun saveQueue(q: QueueEntity) { queueDao.upsert(q) }
    suspend fun loadQueue(id: Long): QueueEntity? = queueDao.byId(id)
    /**
     * Looks the queue up by the slot id QueueSlots gives for the mode, rather than by a
     * caller-supplied id.
     */
    suspend fun loadQueue(mode: PlaybackSourceMode): QueueEntity? =
        queueDao.byId(QueueSlots.forMode(mode))
    suspend fun deleteQueue(id: Long) { queueDao.delete(id) }

    // ---------------- 播放计数 / 收藏 / 评分 ----------------

    suspend fun bumpPlayCount(trackId: Long) {
        // Passes the current wall-clock time in milliseconds along with the id.
        trackDao.bumpPlayCount(trackId, System.currentTimeMillis())
    }

    suspend fun setRating(trackId: Long, rating: Int) { trackDao.setRating(trackId, rating) }
    /** The favorite playlist holds the tracks marked favorite. */
    suspend fun setFavorite(trackId: Long, fav: Boolean) {
        // The track flag is set first, and without a favorite playlist the method ends there.
        // Adding goes through addToPlaylist, so an already listed track is not duplicated, and
        // removal renumbers the remaining positions.
        trackDao.setFavorite(trackId, fav)
        val favorites = playlistDao.favoriteId() ?: return
        if (fav) addToPlaylist(favorites, listOf(trackId)) else removeFromPlaylist(favorites, setOf(trackId))
    }

    /**
     * 联网流派分类：只处理流派缺失或旧版联网分类留下的流派；已有明确流派时不覆盖。
     * 按 歌手 + 专辑（无专辑时按单曲）分组，每组只查询一次。
     */
    suspend fun classifyMissingGenres(
        onProgress: (Int, Int, String) -> Unit
    ): GenreClassificationResult = withContext(Dispatchers.IO) {
        // Genres are compared after trim and lowercase, so "Unknown" or " OTHER " count as
        // placeholders.
        val placeholders = setOf("", "unknown", "<unknown>", "未知", "其他", "other", "未分类")
        // 旧版联网分类写入的流派，需要重新分类。
        val legacyOnlineCategories = setOf(
            "金属", "嘻哈", "朋克", "摇滚", "电子", "爵士", "古典", "民谣",
            "节奏布鲁斯", "乡村", "动漫音乐", "游戏音乐", "原声", "舞曲",
            "流行", "布鲁斯", "雷鬼", "世界音乐", "touhou", "doujin",
            "chiptune", "new age", "post-rock"
        )
        val unknownArtists = setOf("<unknown>", "unknown", "未知艺术家")
        val allTracks = trackDao.observeAll().first()
        // A track qualifies when its genre is a placeholder or a legacy online category and it has
        // a usable artist name.
        val candidates = allTracks
            .filter { track ->
                val current = track.genre.trim().lowercase()
                current in placeholders || current in legacyOnlineCategories
            }
            .filter { track ->
                track.artist.isNotBlank() && track.artist.lowercase() !in unknownArtists
            }
        // The group key is artist plus album, or artist plus title when the album is a
        // placeholder. For example, artist "A" with album "B" gives "a|b", while album "Unknown"
        // with title "Song" gives "a|track:song".
        val groups = candidates.groupBy { track ->
            val artist = track.artist.trim().lowercase()
            // 专辑文本为空、<unknown> 或“未知/其他”占位时，它不是有效分类边界；
            // 必须退回单曲，避免不同但都写着“未知”的专辑误合并。
            val album = track.album.trim().lowercase()
                .takeIf { it.isNotBlank() && it !in placeholders }
            // 无专辑只退回单曲精确定位，绝不合并整个歌手。
            val title = track.title.trim().lowercase()
            "$artist|${album ?: "track:$title"}"
        }.values.toList()
        var updated = 0
        groups.forEachIndexed { index, groupTracks ->
            val artist = groupTracks.first().artist.trim()
            // The album is left out of the progress label when it is a placeholder, giving
            // "Artist" instead of "Artist · Album".
            val album = groupTracks.first().album.trim()
                .takeUnless { it.lowercase() in placeholders }
            // onProgress runs on the IO dispatcher here and is called once before and once after
            // each group, e.g. (0, 5, label) then (1, 5, artist).
            onProgress(index, groups.size, listOfNotNull(artist, album).joinToString(" · "))
            // Only the group's artist and its first track's title are sent, so one lookup decides
            // the genre for the whole group.
            val genre = onlineGenreClassifier.classify(artist, groupTracks.first().title)
            // A null or blank answer leaves the group's genres as they are and adds nothing to the
            // updated count.
            if (!genre.isNullOrBlank()) {
                trackDao.setGenreForIds(groupTracks.map { it.id }, genre)
                updated += groupTracks.size
            }
            onProgress(index + 1, groups.size, artist)
        }
        // Reports the tracks actually updated and the number of groups checked, including groups
        // that got no genre.
        GenreClassificationResult(updated, groups.size)
    }

    data class GenreClassificationResult(
        val updatedTracks: Int,
        val checkedGroups: Int
    )

    // ---------------- 歌单 ----------------

    fun observePlaylists(): Flow<List<Playlist>> = playlistDao.observeAll()
    /** 歌单列表一次查出全部曲数 */
    fun observePlaylistTrackCounts(): Flow<Map<Long, Int>> =
        flow { playlistDao.observeTrackCounts().collect(PlaylistTrackCountsCollector(this)) }
    /** 歌单封面预览：该歌单最近加入的曲目 */
    fun observePlaylistPreview(playlistId: Long): Flow<List<Track>> =
        playlistDao.observeRecentTracks(playlistId)
    suspend fun createPlaylist(name: String, coverUri: String? = null): Long =
        playlistDao.insert(Playlist(name = name, coverUri = coverUri))

    /** 最新添加的曲目封面 URI */
    suspend fun latestTrackCover(): String? =
        trackDao.latestAdded()?.let { if (it.albumId > 0L) albumArtUri(it.albumId) else it.artworkUri }

    /** 仅更新歌单封面 */
    suspend fun updatePlaylistCover(id: Long, coverUri: String?) {
        playlistDao.updateCover(id, coverUri)
    }

    /** 一次更新名字与封面；名字为空时不更新 */
    suspend fun updatePlaylistInfo(id: Long, name: String, coverUri: String?) {
        // The name is trimmed, and a blank name leaves the row untouched, cover included.
        val n = name.trim()
        if (n.isBlank()) return
        playlistDao.updateInfo(id, n, coverUri)
    }

    /** 默认封面：歌单最后一首的封面（无曲目时返回 null） */
    suspend fun playlistDefaultCover(id: Long): String? {
        // Uses the last track in playlist order and prefers its own artworkUri. The albumart URI
        // is used only when that is null and the album id is positive.
        val last = playlistTracks(id).lastOrNull() ?: return null
        return last.artworkUri ?: last.albumId.takeIf { it > 0L }?.let { albumArtUri(it) }
    }
    suspend fun playlistById(id: Long): Playlist? = playlistDao.byId(id)
    /**
     * Membership rows are cleared before the playlist row itself is deleted.
     */
    suspend fun deletePlaylist(id: Long) { playlistDao.clearTracks(id); playlistDao.delete(id) }
    /** 只增不删，跳过已存在的曲目；返回新增数量 */
    suspend fun addToPlaylist(playlistId: Long, trackIds: List<Long>): Int {
        // Dedupes the request and skips tracks already listed, then appends after the highest
        // stored position. With positions 0..2 and a request [5, 5, 9] where 9 is present, only
        // track 5 is added, at position 3. An empty playlist starts at 0 through the -1 default.
        val existing = playlistDao.tracksOf(playlistId)
        val existingIds = existing.map { it.trackId }.toHashSet()
        val newIds = trackIds.distinct().filterNot { it in existingIds }
        if (newIds.isEmpty()) return 0
        val maxPos = existing.maxOfOrNull { it.position } ?: -1
        val rows = newIds.mapIndexed { i, tid -> PlaylistTrack(playlistId, tid, maxPos + 1 + i) }
        playlistDao.insertTracks(rows)
        return rows.size
    }
    /** 一批曲目加入歌单（不在库中的先写入）；返回新增数量 */
    suspend fun addTracksToPlaylist(playlistId: Long, tracks: List<Track>): Int {
        // Only tracks missing from the library are written, so existing rows and their play data
        // are not overwritten.
        tracks.filter { trackDao.byId(it.id) == null }.forEach { trackDao.upsert(it) }
        return addToPlaylist(playlistId, tracks.map { it.id })
    }
    /** 新建歌单并加入曲目；返回所建歌单的名字 */
    suspend fun createPlaylist(name: String, tracks: List<Track>): String {
        val n = name.trim()
        // The new playlist id flows straight into addTracksToPlaylist, and the caller gets back
        // the trimmed name.
        addTracksToPlaylist(createPlaylist(n), tracks)
        return n
    }
    /** 曲目不在库中时先写入，再加入歌单。 */
    suspend fun addTrackToPlaylist(playlistId: Long, track: Track): Int {
        if (trackDao.byId(track.id) == null) trackDao.upsert(track)
        return addToPlaylist(playlistId, listOf(track.id))
    }
    /** 从歌单移除一批歌，保持原其余顺序并回填 position */
    suspend fun removeFromPlaylist(playlistId: Long, trackIds: Set<Long>) {
        // Rewrites the playlist by reinserting the kept rows with positions 0..n-1, in the order
        // tracksOf returns them. For example, removing the second of four tracks renumbers the
        // other three to 0, 1, 2.
        val rest = playlistDao.tracksOf(playlistId).filterNot { it.trackId in trackIds }
        playlistDao.clearTracks(playlistId)
        playlistDao.insertTracks(rest.mapIndexed { i, pt -> pt.copy(position = i) })
    }
    suspend fun playlistTracks(playlistId: Long): List<Track> =
        playlistDao.tracksOf(playlistId).mapNotNull { trackDao.byId(it.trackId) }

    // ---------------- M3U 导入（按列出文件名匹配已扫描曲目） ----------------

    /**
     * 从 m3u 文件导入为新歌单：仅匹配已在库中的曲目（先按文件名（不含扩展）匹配，再按完整路径匹配）。
     * 返回匹配到的曲目数（无匹配返回 0）。
     */
    suspend fun importM3u(uri: android.net.Uri): Int = withContext(Dispatchers.IO) {
        // A stream that cannot be opened returns 0, and the whole file is read as UTF-8 text.
        val text = context.contentResolver.openInputStream(uri)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: return@withContext 0
        val entries = parseM3u(text)
        if (entries.isEmpty()) return@withContext 0
        val all: List<Track> = trackDao.observeAll().firstOrNullFlow() ?: emptyList()
        // Keys are lowercase file names without extension. When two tracks share one, the later
        // track in the list wins.
        val byPathName = all.associateBy { File(it.filePath).nameWithoutExtension.lowercase() }
        // Each entry matches by name first, then by case-insensitive full path. Unmatched entries
        // are dropped, and repeats of a track keep only their first position.
        val matched = entries.mapNotNull { e ->
            byPathName[e.name.lowercase()]
                ?: all.firstOrNull { it.filePath.equals(e.path, ignoreCase = true) }
        }.distinctBy { it.id }
        if (matched.isEmpty()) return@withContext 0
        // The playlist is named after the last path segment of the URI without its extension, or
        // "imported" when the URI has no path.
        val pid = playlistDao.insert(Playlist(name = File(uri.path ?: "imported").nameWithoutExtension))
        playlistDao.insertTracks(matched.mapIndexed { i, t -> PlaylistTrack(pid, t.id, i) })
        matched.size
    }

    private data class M3uEntry(val name: String, val path: String)

    /**
     * Scans lines in order: an #EXTINF line keeps the text after its last comma as the name for
     * the next path line, and other # lines and blank lines are skipped. For example,
     * "#EXTINF:215,Artist - Song" followed by "Music/a.mp3" yields name "Artist - Song" and path
     * "Music/a.mp3". A path without a preceding #EXTINF is named after its file name without
     * extension.
     */
    private fun parseM3u(text: String): List<M3uEntry> {
        val out = ArrayList<M3uEntry>()
        var pendingName: String? = null
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXTINF") -> {
                    pendingName = line.substringAfterLast(',').trim().ifBlank { null }
                }
                line.startsWith("#") || line.isBlank() -> Unit
                else -> {
                    out += M3uEntry(
                        name = pendingName ?: File(line).nameWithoutExtension,
                        path = line
                    )
                    // Cleared so that an #EXTINF name applies to one path only.
                    pendingName = null
                }
            }
        }
        return out
    }

    // ---------------- M3U 导出（写入 Downloads） ----------------

    /**
     * 将歌单导出为 m3u：API29+ 经 MediaStore 写入 Downloads；
     * 旧版本写到应用外部专属 Downloads 目录（不可用时退回内部目录）。返回 uri（失败 null）。
     */
    suspend fun exportM3u(playlistId: Long): android.net.Uri? = withContext(Dispatchers.IO) {
        // A missing playlist yields null before anything is written.
        val pl = playlistDao.byId(playlistId) ?: return@withContext null
        val tracks = playlistTracks(playlistId)
        val content = buildString {
            appendLine("#EXTM3U")
            tracks.forEach { t ->
                appendLine("#EXTINF:${t.durationMs / 1000},${t.artist} - ${t.title}")
                // 优先导出文件路径，为空时退回 uri。
                appendLine(t.filePath.ifBlank { t.uri })
            }
        }
        val fileName = "${pl.name}.m3u"
        // On API 29 and later, a Downloads entry is inserted through MediaStore and the content is
        // written to it. A failed insert returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, "audio/x-mpegurl")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val uri = context.contentResolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, values
            ) ?: return@withContext null
            context.contentResolver.openOutputStream(uri)?.use { it.write(content.toByteArray(Charsets.UTF_8)) }
            uri
        } else {
            // 旧系统写到专属 Downloads（不需要 WRITE_EXTERNAL_STORAGE）
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
            val f = File(dir, fileName)
            f.writeText(content)
            android.net.Uri.fromFile(f)
        }
    }

    // ---------------- 深度元数据增强 ----------------

    /** 逐首读取深度标签，有变化才写回数据库。 */
    suspend fun deepEnhance(onProgress: (Int, Int) -> Unit) {
        val all = trackDao.observeAll().firstOrNullFlow() ?: return
        all.forEachIndexed { i, t ->
            val deep = TagReader.readDeep(context, t)
            val merged = deep.applyTo(t)
            // Runs one track at a time and writes only tracks whose merged tags differ. Progress
            // counts from 1 up to the track total.
            if (merged != t) trackDao.upsert(merged)
            onProgress(i + 1, all.size)
        }
    }

    // ---------------- 标签写回 ----------------

    suspend fun updateTags(track: Track, edits: TagEdits) {
        // 先写文件标签，再同步数据库
        TagReader.writeTags(context, track, edits)
        // If writeTags throws, this update is never reached. Each field takes the edit when it is
        // non-null and otherwise keeps the track's current value.
        trackDao.updateTags(
            id = track.id,
            title = edits.title ?: track.title,
            artist = edits.artist ?: track.artist,
            album = edits.album ?: track.album,
            albumArtist = edits.albumArtist ?: track.albumArtist,
            genre = edits.genre ?: track.genre,
            year = edits.year ?: track.year,
            trackNo = edits.trackNo ?: track.trackNo
        )
    }
}
