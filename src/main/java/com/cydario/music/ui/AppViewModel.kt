/*
 * Ties the shared library, Netease and Jam repositories to a per-ViewModel PlaybackController and
 * exposes the actions the screens call. Queue actions go to the Jam room when one exists and the
 * item is an online song, and to the local player otherwise. Each action reports a short message
 * through one shared feedback flow. The add-to-playlist and delete dialogs are driven by nullable
 * state flows that the confirm methods read back. The init block starts collectors on playback
 * state: one prepares lyrics for the playing track, and another keeps the private FM queue in
 * order and refills it.
 */
package com.cydario.music.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.cydario.music.ServiceLocator
import com.cydario.music.artist.ArtistProfile
import com.cydario.music.artist.ArtistProfileProvider
import com.cydario.music.data.jam.JamConnectionState
import com.cydario.music.data.jam.JamPlaybackBridge
import com.cydario.music.data.jam.JamTrackSeed
import com.cydario.music.data.model.PlaybackSourceMode
import com.cydario.music.data.model.QueueSlots
import com.cydario.music.data.model.SourceModeState
import com.cydario.music.data.model.Track
import com.cydario.music.data.online.NeteaseListenTogetherController
import com.cydario.music.data.online.NeteaseSong
import com.cydario.music.data.online.OnlineAudioQuality
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.data.online.SourceModeController
import com.cydario.music.data.online.downloadOnlineSong
import com.cydario.music.data.online.toPlayableItem
import com.cydario.music.data.repository.deleteExternalLyricsFile
import com.cydario.music.data.repository.deleteTrackFileDirect
import com.cydario.music.data.scanner.ScanState
import com.cydario.music.playback.PlaybackController
import com.cydario.music.translation.OnlineLyricsController
import com.cydario.music.util.Prefs
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Minimum gap between two personal FM requests made by a refill. If the last request was under
 * 2,000 ms ago, refillPrivateFm returns without asking. startPrivateFm ignores the gap, but it
 * does reset the timestamp.
 */
private const val PRIVATE_FM_REFILL_COOLDOWN_MS = 2_000L

/** 应用级 ViewModel，持有库、设置与播放控制器 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // Reads the Application from the creation extras; when it is absent, checkNotNull
                // throws IllegalStateException with this message.
                val app = checkNotNull(this[APPLICATION_KEY]) { "Application required" }
                AppViewModel(app)
            }
        }
    }

    /**
     * Progress of the batch genre lookup. classifyMissingGenres moves it from Idle or a finished
     * state to Running, and then to exactly one of Done or Error.
     */
    sealed interface GenreClassificationState {
        data object Idle : GenreClassificationState
        data class Running(val done: Int, val total: Int, val artist: String) : GenreClassificationState
        data class Done(val updatedTracks: Int, val checkedGroups: Int) : GenreClassificationState
        data class Error(val message: String) : GenreClassificationState
    }

    /**
     * A non-null value means the add-to-playlist dialog is open for this track;
     * addSelectedTrackToPlaylist and createPlaylistAndAddSelected read it back.
     */
    private val _trackToAddToPlaylist = MutableStateFlow<Track?>(null)
    val trackToAddToPlaylist: StateFlow<Track?> = _trackToAddToPlaylist.asStateFlow()

    private val _trackToDelete = MutableStateFlow<Track?>(null)
    val trackToDelete: StateFlow<Track?> = _trackToDelete.asStateFlow()

    fun requestAddToPlaylist(track: Track) { _trackToAddToPlaylist.value = track }

    fun downloadOnlineTrack(
        songId: String,
        title: String,
        artist: String,
        album: String,
        artworkUrl: String?,
        quality: OnlineAudioQuality,
        targetTree: Uri,
        onComplete: (Result<String>) -> Unit,
    ) {
        // Runs in viewModelScope, so clearing the ViewModel cancels the download and onComplete is
        // then never called.
        viewModelScope.launch {
            val result = downloadOnlineSong(
                getApplication<Application>(),
                neteaseRepo,
                songId,
                title,
                artist,
                album,
                artworkUrl,
                quality,
                targetTree,
            )
            if (result.isSuccess) {
                // The song is marked as downloaded before the scan is requested. The scan's Done
                // state later triggers refreshDownloadedSongs in init, which then sees the marker.
                neteaseRepo.markSongDownloaded(songId)
                ServiceLocator.scanner.requestFullScan()
            }
            // Called for failures as well, with the failed Result.
            onComplete(result)
        }
    }

    fun dismissAddToPlaylist() { _trackToAddToPlaylist.value = null }

    /** 设置待删除的曲目，非空时显示删除确认 */
    fun requestDeleteFile(track: Track) { _trackToDelete.value = track }
    fun dismissDeleteFile() { _trackToDelete.value = null }

    /** The audio read permission was granted: the first library scan starts. */
    fun onPermissionGranted() = ServiceLocator.scanner.requestFullScan()

    /** The playing online song's artist id, from its detail: the named artist, else the first one. */
    suspend fun resolveOnlineArtistId(songId: String, artist: String): String? {
        // Any non-Success detail result, such as a failed request, yields null.
        val song = (neteaseRepo.songDetail(songId) as? OnlineResult.Success)?.value ?: return null
        // Picks the artist whose name matches ignoring case ("abc" matches "ABC"). If none
        // matches, or the match has a null id, it falls back to the song's own artistId.
        return song.artists.firstOrNull { it.name.equals(artist, ignoreCase = true) }?.id ?: song.artistId
    }

    /** The playing online song's album id, from its detail. */
    suspend fun resolveOnlineAlbumId(songId: String): String? =
        (neteaseRepo.songDetail(songId) as? OnlineResult.Success)?.value?.albumId

    fun addTrackToQueue(track: Track) {
        val room = jam.state.value.room
        val onlineSongId = track.uri.substringAfter("cydario://netease/song/", "")
            .takeIf { track.format.equals("ONLINE", ignoreCase = true) && it.isNotBlank() }
            ?: track.id.takeIf { track.format.equals("ONLINE", ignoreCase = true) }?.toString()
        if (room != null && onlineSongId != null) {
            val ok = jam.addTrack(
                sourceId = onlineSongId,
                title = track.title,
                artistName = track.artist,
                albumTitle = track.album,
                artworkUrl = track.artworkUri,
                durationMs = track.durationMs,
            )
            _queueActionFeedback.tryEmit(
                if (ok) "已加入 Jam 队列 · ${track.title}" else "Jam 连接不可用，请稍后重试",
            )
            // Returns here so that a track sent to Jam is not also added to the local queue.
            return
        }
        playback.addToQueue(track)
        _queueActionFeedback.tryEmit("已加入播放队列 · ${track.title}")
    }

    fun removeTrackFromQueue(track: Track) {
        val current = playback.state.value
        // Checked before the removal, because afterwards the item would no longer be in the queue.
        val existed = current.queue.any { it.id == track.id }
        playback.removeFromQueue(track.id)
        _queueActionFeedback.tryEmit(
            if (existed) "已移出播放队列 · ${track.title}" else "歌曲不在播放队列中",
        )
    }

    fun addOnlineSongToQueue(song: NeteaseSong) {
        val room = jam.state.value.room
        // Unlike addTrackToQueue, every song here is online, so any open room takes it.
        if (room != null) {
            val ok = jam.addTrack(
                sourceId = song.id,
                title = song.title,
                artistName = song.artist,
                albumTitle = song.album,
                artworkUrl = song.artworkUrl,
                durationMs = song.durationMs,
            )
            _queueActionFeedback.tryEmit(
                if (ok) "已加入 Jam 队列 · ${song.title}" else "Jam 连接不可用，请稍后重试",
            )
            return
        }
        playback.addToQueue(song.toPlayableItem())
        _queueActionFeedback.tryEmit("已加入播放队列 · ${song.title}")
    }

    /**
     * 创建 Jam 后，把当前播放队列中带来源 ID 的网易云歌曲继承进 Jam，
     * 等待连接就绪最多 20 次，每次间隔 150ms。
     */
    fun inheritCurrentOnlineQueueIntoJam() {
        // Polls the Jam connection up to 20 times, waiting 150 ms after each miss, about 3,000 ms
        // in all. Only then does it give up with the message below.
        viewModelScope.launch {
            repeat(20) {
                if (jam.state.value.connection == JamConnectionState.Connected) {
                    val current = playback.state.value
                    // Keeps each queue item whose parallel queueSourceIds entry exists and is not
                    // blank, paired with its original queue index. That index is what lets the
                    // current position be matched below.
                    val indexedTracks = current.queue.mapIndexedNotNull { index, item ->
                        val sourceId = current.queueSourceIds.getOrNull(index) ?: return@mapIndexedNotNull null
                        if (sourceId.isBlank()) return@mapIndexedNotNull null
                        index to JamTrackSeed(
                            sourceId = sourceId,
                            title = item.title,
                            artist = item.artist,
                            album = item.album,
                            artworkUrl = item.artworkUri,
                            durationMs = item.durationMs,
                        )
                    }
                    // rotateIndex is a position in onlineTracks, not in the queue. For example,
                    // take a queue [L, B, C, A] where L is local and currentIndex is 3. The pairs
                    // hold indices 1, 2 and 3, so rotateIndex is 2 and the list becomes [A, B, C].
                    // If no match is found, the order stays as it is.
                    var onlineTracks = indexedTracks.map { it.second }
                    // 优先按当前播放位置定位，找不到时再按在线歌曲 ID 匹配
                    val rotateIndex = indexedTracks.indexOfFirst { it.first == current.currentIndex }.takeIf { it >= 0 }
                        ?: current.onlineSongId?.let { activeId ->
                            onlineTracks.indexOfFirst { it.sourceId == activeId }
                        }
                        ?: -1
                    if (rotateIndex >= 0) {
                        // 把当前正在播放的网易云歌曲旋转到 Jam 队列首位：B/C/D + A 会变成 A/B/C/D。
                        onlineTracks = onlineTracks.drop(rotateIndex) + onlineTracks.take(rotateIndex)
                    }
                    // Checked after the rotation; a queue with no source ids, such as a purely
                    // local one, ends here.
                    if (onlineTracks.isEmpty()) {
                        _queueActionFeedback.tryEmit("当前不是网易云播放列表，无法继承到 Jam")
                        return@launch
                    }
                    jam.inheritPlaybackQueue(onlineTracks, pageSize = 100)
                    return@launch
                }
                delay(150)
            }
            _queueActionFeedback.tryEmit("Jam 已创建，但连接尚未就绪，未能继承播放队列")
        }
    }

    /**
     * The transport controls all go through jamPlaybackBridge, which was built with both jam and
     * playback, rather than calling playback directly.
     */
    fun selectJamEntry(entryId: String) = jamPlaybackBridge.selectEntry(entryId)

    fun seekTo(positionMs: Long) = jamPlaybackBridge.seekTo(positionMs)

    fun toggle() = jamPlaybackBridge.toggle()

    fun next() = jamPlaybackBridge.next()

    fun previous() = jamPlaybackBridge.previous()

    fun removeOnlineSongFromQueue(song: NeteaseSong) {
        // Removes by the id "netease:<songId>". The feedback is sent whether or not such an item
        // was in the queue.
        playback.removeFromQueue("netease:${song.id}")
        _queueActionFeedback.tryEmit("已移出播放队列 · ${song.title}")
    }

    fun removeQueueIndexWithFeedback(index: Int) {
        // An out-of-range index returns silently; the title is read before the item is removed.
        val removed = playback.state.value.queue.getOrNull(index) ?: return
        playback.removeQueueIndex(index)
        _queueActionFeedback.tryEmit("已移出播放队列 · ${removed.title}")
    }

    // 把指定队列项移到当前播放曲目之后，并给出反馈。
    fun moveQueueIndexToNextWithFeedback(index: Int) {
        val state = playback.state.value
        val item = state.queue.getOrNull(index) ?: return
        if (index == state.currentIndex) {
            _queueActionFeedback.tryEmit("这首歌正在播放")
            return
        }
        // Moving an earlier item to currentIndex lands it right after the playing song, because
        // the song shifts down by one. With currentIndex 2, index 0 goes to 2 and index 4 goes to
        // 3.
        val targetIndex = if (index < state.currentIndex) state.currentIndex else state.currentIndex + 1
        // An item already directly after the current one, such as index 3 with currentIndex 2,
        // only gets the "already next" message.
        if (targetIndex !in state.queue.indices || index == targetIndex) {
            _queueActionFeedback.tryEmit("已是下一首 · ${item.title}")
            return
        }
        playback.moveQueueItem(index, targetIndex)
        _queueActionFeedback.tryEmit("已移到下一首 · ${item.title}")
    }

    /** 直接删除文件，成功后清除对应的下载标记 */
    suspend fun deleteFileDirect(track: Track): Boolean {
        val deleted = repo.deleteTrackFileDirect(track)
        // The download marker is cleared only when the file was actually removed.
        if (deleted) forgetDownloadedMarker(track)
        return deleted
    }

    /** 系统删除确认通过后，清除库中记录和对应的下载标记 */
    suspend fun confirmPlatformDeletion(track: Track) {
        // By this point the system dialog has removed the file; only the library record and the
        // marker are left to clear.
        repo.forgetDeletedTrack(track.id)
        forgetDownloadedMarker(track)
    }

    private suspend fun forgetDownloadedMarker(track: Track) {
        // "/music/a.mp3" gives "a.mp3". If the path yields a blank name, the URI's last segment is
        // used, or "" when the URI has none.
        val fileName = File(track.filePath).name.ifBlank { Uri.parse(track.uri).lastPathSegment.orEmpty() }
        neteaseRepo.forgetDownloadedFile(track.filePath, fileName, track.size)
    }

    /**
     * tryEmit never suspends. With no collector the message is dropped. With a collector that has
     * fallen 8 messages behind, tryEmit returns false and the message is lost.
     */
    private val _queueActionFeedback = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val queueActionFeedback: SharedFlow<String> = _queueActionFeedback.asSharedFlow()

    /** A failed user action (e.g. a playlist write), shown in the same feedback pill. */
    fun showPlaybackError(error: Throwable) {
        // A null or blank message falls back to a generic failure text.
        _queueActionFeedback.tryEmit(error.message?.takeIf { it.isNotBlank() } ?: "操作失败")
    }

    private val prefs = Prefs.get(app)

    private val sourceModeController = SourceModeController(prefs)
    val sourceModeState: StateFlow<SourceModeState> = sourceModeController.state

    /**
     * Read from prefs once at construction; setThemeMode then updates the prefs and this flow
     * together.
     */
    private val _themeMode = MutableStateFlow(Prefs.themeMode(prefs))
    /** 主题模式 Flow */
    val themeMode: StateFlow<String> = _themeMode.asStateFlow()

    private val _genreClassificationState = MutableStateFlow<GenreClassificationState>(GenreClassificationState.Idle)
    /** 曲风批量分类状态 */
    val genreClassificationState: StateFlow<GenreClassificationState> = _genreClassificationState.asStateFlow()

    /**
     * repo, neteaseRepo, jam, audioEffects and the scanner come from ServiceLocator. playback is
     * created per ViewModel: it is connected in init and disconnected in onCleared.
     */
    val repo = ServiceLocator.repository
    val neteaseRepo = ServiceLocator.neteaseRepository
    val playback = PlaybackController(app)
    /**
     * Time of the last personal FM request, used by the refill cooldown.
     */
    private var lastPrivateFmRequestAt = 0L
    /**
     * True while the private FM queue is being managed. startPrivateFm sets it; switching the
     * source or switching to another named queue clears it.
     */
    private var privateFmActive = false
    /**
     * Stops a start and a refill, or two refills, from requesting personal FM at the same time.
     */
    private var privateFmLoading = false
    /**
     * Queue name used to recognise the private FM queue in the playback state.
     */
    private val privateFmQueueName = "网易云私人电台"
    /**
     * Ids already played or queued in this FM session. The refill uses add's return value to drop
     * repeats.
     */
    private val privateFmSeenSongIds = linkedSetOf<String>()
    val jam = ServiceLocator.jamRepository

    /**
     * Given viewModelScope, so any work the bridge launches there ends with the ViewModel.
     */
    private val jamPlaybackBridge = JamPlaybackBridge(
        repository = jam,
        playback = playback,
        scope = viewModelScope,
    )

    /** 网易云一起听：至多一个房间，随播放器同步 */
    val listenTogether = NeteaseListenTogetherController(neteaseRepo, playback, viewModelScope)

    val audioEffects = ServiceLocator.audioEffects
    private val artistProfiles = ArtistProfileProvider()
    val scanState = ServiceLocator.scanner.scanState

    /** 在线歌词翻译控制器 */
    val onlineLyrics = OnlineLyricsController(
        dao = ServiceLocator.db.lyricsTranslationDao(),
        neteaseRepo = neteaseRepo,
        scope = viewModelScope,
    )

    /**
     * Kotlin runs property initializers and init blocks in textual order. This block must stay
     * below playback, scanState and onlineLyrics, or those would still be null here.
     */
    init {
        viewModelScope.launch { playback.connect() }
        viewModelScope.launch {
            // These two refreshes run one after the other inside a single coroutine.
            neteaseRepo.refreshDownloadedSongs()
            neteaseRepo.refreshAccount()
        }
        viewModelScope.launch {
            // Each completed scan refreshes the downloaded-song list, so newly scanned downloads
            // show up.
            scanState.collect { state ->
                if (state is ScanState.Done) {
                    neteaseRepo.refreshDownloadedSongs()
                }
            }
        }
        // The playing track prepares the lyrics controller; an online song gets its Netease lyrics.
        viewModelScope.launch {
            // distinctUntilChanged on the (track, songId) pair re-prepares lyrics only when the
            // song changes, not on every position or pause update.
            playback.state.map { it.currentTrack to it.onlineSongId }.distinctUntilChanged().collect { (track, songId) ->
                if (track == null) return@collect
                if (songId != null) onlineLyrics.prepareNetease(track, songId) else onlineLyrics.prepare(track)
            }
        }
        // 私人电台队列强制顺序播放，剩余不足两首时自动补歌。
        viewModelScope.launch {
            playback.state.collect { state ->
                if (!privateFmActive) return@collect
                // For example, a queue named for a playlist ends FM mode. A nameless state, such
                // as an emptied queue, keeps it.
                if (state.queueName != privateFmQueueName) {
                    // 切换到其他具名队列时退出电台模式；队列名为空时保留电台标记。
                    if (state.queueName.isNotBlank()) privateFmActive = false
                    return@collect
                }
                // Shuffle is turned back off whenever it becomes enabled while the FM queue plays.
                if (state.shuffle) playback.setShuffle(false, false)
                // With 5 queued songs and currentIndex 3, remaining is 1, which triggers a refill.
                // The cooldown and loading flag stop the repeated state emissions from firing
                // extra requests.
                val remaining = state.queue.size - state.currentIndex - 1
                if (state.queue.isNotEmpty() && remaining <= 1) refillPrivateFm()
            }
        }
    }

    suspend fun startPrivateFm(): OnlineResult<List<NeteaseSong>> {
        // A start during any pending FM request returns an empty Success without asking the
        // server.
        if (privateFmLoading) return OnlineResult.Success(emptyList())
        privateFmLoading = true
        // Cleared also when the caller is cancelled or the request throws, so later starts and refills run.
        val result = try { neteaseRepo.personalFm() } finally { privateFmLoading = false }
        // Only a non-empty Success starts FM. Failures and empty lists are returned unchanged and
        // leave the current queue alone.
        if (result is OnlineResult.Success && result.value.isNotEmpty()) {
            // Starting over resets the seen set to just the first batch.
            privateFmSeenSongIds.clear()
            privateFmSeenSongIds.addAll(result.value.map { it.id })
            privateFmActive = true
            lastPrivateFmRequestAt = System.currentTimeMillis()
            // Shuffle is disabled before the batch plays from index 0 so it starts in server
            // order.
            playback.setShuffle(false, false)
            playback.playItems(result.value.map { it.toPlayableItem() }, 0, privateFmQueueName, PlaybackSourceMode.Online)
        }
        return result
    }

    private suspend fun refillPrivateFm() {
        if (privateFmLoading) return
        val now = System.currentTimeMillis()
        if (now - lastPrivateFmRequestAt < PRIVATE_FM_REFILL_COOLDOWN_MS) return
        privateFmLoading = true
        // The timestamp is set before the request, so a failed request still counts toward the
        // cooldown.
        lastPrivateFmRequestAt = now
        val result = try { neteaseRepo.personalFm() } finally { privateFmLoading = false }
        if (result is OnlineResult.Success) {
            // add returns false for ids already seen, so repeats are dropped. New ids are recorded
            // even if they end up not being appended.
            val fresh = result.value.filter { privateFmSeenSongIds.add(it.id) }
            // Rechecked after the suspending request, since the user may have left FM or changed
            // queues in the meantime.
            if (fresh.isNotEmpty() && privateFmActive &&
                playback.state.value.queueName == privateFmQueueName
            ) {
                playback.appendToQueue(fresh.map { it.toPlayableItem() })
            }
        }
    }

    fun setThemeMode(mode: String) {
        // Any other value is ignored without saving.
        if (mode !in setOf("system", "light", "dark")) return
        Prefs.setThemeMode(prefs, mode)
        _themeMode.value = mode
    }

    suspend fun saveAndCheckNeteaseApiBaseUrl(value: String?): OnlineResult<String> {
        // Null is saved as an empty string. The value is saved even when the connection check then
        // fails.
        Prefs.setNeteaseApiBaseUrl(prefs, value.orEmpty())
        neteaseRepo.notifyEndpointChanged()
        val result = neteaseRepo.checkConnection()
        // The account is refreshed only after a successful check; the check result is returned
        // either way.
        if (result is OnlineResult.Success) neteaseRepo.refreshAccount()
        return result
    }

    fun selectPlaybackSource(mode: PlaybackSourceMode) {
        // Read before select changes the mode, so the old mode's saved queue slot is the one
        // deleted.
        val previousMode = sourceModeState.value.selectedMode
        if (previousMode == mode) return
        privateFmActive = false
        // Switching sources always ends FM mode and empties the player before the new mode is
        // selected.
        playback.stopAndClearQueue()
        viewModelScope.launch {
            repo.deleteQueue(QueueSlots.forMode(previousMode))
        }
        sourceModeController.select(mode)
        if (mode == PlaybackSourceMode.Online) {
            viewModelScope.launch { neteaseRepo.refreshDownloadedSongs() }
        }
    }

    fun classifyMissingGenres() {
        // A second call while a run is in progress does nothing.
        if (_genreClassificationState.value is GenreClassificationState.Running) return
        viewModelScope.launch {
            _genreClassificationState.value = GenreClassificationState.Running(0, 0, "准备联网匹配")
            // Any exception becomes Error; a null message falls back to a fixed text.
            _genreClassificationState.value = runCatching {
                val result = repo.classifyMissingGenres { done, total, artist ->
                    _genreClassificationState.value = GenreClassificationState.Running(done, total, artist)
                }
                GenreClassificationState.Done(result.updatedTracks, result.checkedGroups)
            }.getOrElse { error ->
                GenreClassificationState.Error(error.message ?: "联网流派分类失败")
            }
        }
    }

    suspend fun artistProfile(artist: String): ArtistProfile {
        val track = repo.firstByArtist(artist)
        // The artwork falls back from the artist's first track artwork, to its album art when
        // albumId > 0, to null when the artist has no track.
        val fallbackArtwork = track?.artworkUri ?: track?.takeIf { it.albumId > 0 }?.let { repo.albumArtUri(it.albumId) }
        return artistProfiles.get(artist, fallbackArtwork)
    }

    /**
     * Returns only what is already cached, without loading anything.
     */
    fun cachedArtistProfile(artist: String): ArtistProfile? = artistProfiles.peek(artist)

    // 删除当前曲目的在线歌词翻译
    fun deleteCurrentTranslation() {
        onlineLyrics.deleteForCurrentTrack()
    }

    suspend fun deleteExternalLyricsFile(track: Track): Boolean {
        return repo.deleteExternalLyricsFile(track)
    }

    suspend fun addSelectedTrackToPlaylist(playlistId: Long): Int {
        // Returns 0 when no track is selected; otherwise it returns the repository's count.
        val track = _trackToAddToPlaylist.value ?: return 0
        return repo.addTrackToPlaylist(playlistId, track)
    }

    suspend fun createPlaylistAndAddSelected(name: String): Int {
        val track = _trackToAddToPlaylist.value ?: return 0
        // The name is trimmed, and the playlist is created before the track is added to it.
        val playlistId = repo.createPlaylist(name.trim(), null)
        return repo.addTrackToPlaylist(playlistId, track)
    }

    override fun onCleared() {
        // viewModelScope's coroutines are cancelled by the framework. The lyrics controller and
        // the playback connection are released here.
        onlineLyrics.cancel()
        playback.disconnect()
    }
}
