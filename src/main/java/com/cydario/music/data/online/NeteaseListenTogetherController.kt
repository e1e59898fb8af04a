/*
 * Runs a shared listening room: it creates or joins a room through the repository, mirrors the
 * room's playlist into one immutable state value and keeps the room in sync through a polling
 * loop. Callers observe the read-only state flow, and every step replaces the whole state through
 * copy or a fresh instance. Both create and join end by refreshing the playlist and starting the
 * monitor. From then on the monitor sends heartbeats, pushes host playback changes and polls the
 * room status until clear resets everything. Only the host announces playback changes, and
 * lastSongId and lastPlaying record what was last announced, so only changes are sent.
 */
package com.cydario.music.data.online

import com.cydario.music.data.model.MediaSource
import com.cydario.music.data.model.PlaybackSourceMode
import com.cydario.music.playback.PlaybackController
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * These plain vars are changed from suspend functions and from the monitor coroutine on scope;
 * only playlist edits are serialized, through playlistMutex.
 */
class NeteaseListenTogetherController(
    private val repository: NeteaseRepository,
    private val playback: PlaybackController,
    private val scope: CoroutineScope,
) {
    private val mutableState = MutableStateFlow(NeteaseListenTogetherState())
    val state: StateFlow<NeteaseListenTogetherState> = mutableState.asStateFlow()
    private var monitorJob: Job? = null
    private var lastSongId: String? = null
    private var lastPlaying: Boolean? = null
    /**
     * The song a GOTO replaced, while the player's state still shows it: the monitor pushes nothing
     * for it, so no late command takes the room back to it.
     */
    private var replacedSongId: String? = null
    /**
     * Incremented before each playlist upload or play command and sent with it, so the first
     * command carries 1; clear does not reset it.
     */
    private var clientSeq = 0L
    private val playlistMutex = Mutex()

    suspend fun create() {
        // A call while a request is pending returns at once; a successful create drops busy by
        // installing a fresh host state.
        if (mutableState.value.busy) return
        mutableState.value = mutableState.value.copy(busy = true, message = null)
        val room = when (val result = repository.listenTogetherCreate()) {
            is OnlineResult.Success -> result.value
            is OnlineResult.Failure -> return fail(result.reason)
        }
        mutableState.value = NeteaseListenTogetherState(room = room, isHost = true)
        // Seeds the room from the local queue with nulls and repeats removed, e.g. [a, null, b, a]
        // uploads [a, b]; an empty queue falls back to the current online song, and with neither
        // nothing is uploaded.
        val currentQueue = playback.state.value.queueSourceIds.filterNotNull().distinct()
        val initial = currentQueue.ifEmpty { listOfNotNull(playback.state.value.onlineSongId) }
        if (initial.isNotEmpty()) {
            clientSeq += 1
            val upload = repository.listenTogetherReplacePlaylist(room.roomId, initial, clientSeq)
            // An upload failure only records the message; the room stays open and the monitor
            // still starts.
            if (upload is OnlineResult.Failure) fail(upload.reason)
        }
        refreshPlaylist()
        startMonitor()
    }

    suspend fun join(invitation: String) {
        if (mutableState.value.busy) return
        mutableState.value = mutableState.value.copy(busy = true, message = null)
        // Input that yields no room id ends the join here with a prompt and busy cleared.
        val parsed = parseInvitation(invitation) ?: run {
            mutableState.value = mutableState.value.copy(busy = false, message = "请输入房间 ID 或粘贴完整网易云邀请链接")
            return
        }
        // Without an inviter in the input the room check must supply one; a blank inviter from it
        // still stops the join below.
        val checked = if (parsed.inviterId.isNullOrBlank()) {
            when (val result = repository.listenTogetherRoomCheck(parsed.roomId)) {
                is OnlineResult.Success -> result.value
                is OnlineResult.Failure -> return fail(result.reason)
            }
        } else {
            NeteaseListenTogetherRoom(parsed.roomId, parsed.inviterId)
        }
        if (checked.inviterId.isBlank()) {
            mutableState.value = mutableState.value.copy(busy = false, message = "该房间无法反查邀请人，请粘贴完整网易云邀请链接")
            return
        }

        val room = when (val result = repository.listenTogetherAccept(checked.roomId, checked.inviterId)) {
            is OnlineResult.Success -> result.value
            is OnlineResult.Failure -> return fail(result.reason)
        }
        mutableState.value = NeteaseListenTogetherState(room = room, isHost = false)
        refreshPlaylist()
        val playlist = mutableState.value.playlist
        // A guest starts the room playlist at its first entry and records it as the last song and
        // as playing.
        if (playlist.isNotEmpty()) {
            playback.playItems(playlist.map(NeteaseSong::toPlayableItem), 0, "网易云一起听", PlaybackSourceMode.Online)
            lastSongId = playlist.first().id
            lastPlaying = true
        } else {
            mutableState.value = mutableState.value.copy(message = "已加入房间，等待对方加入歌曲")
        }
        startMonitor()
    }

    suspend fun refreshPlaylist() {
        // Returns quietly without a room; on failure the old playlist stays and only a message is
        // set.
        val room = mutableState.value.room ?: return
        when (val result = repository.listenTogetherPlaylist(room.roomId)) {
            is OnlineResult.Success -> mutableState.value = mutableState.value.copy(
                playlist = result.value,
                playlistBusy = false,
            )
            is OnlineResult.Failure -> mutableState.value = mutableState.value.copy(
                playlistBusy = false,
                message = result.reason.displayMessage(),
            )
        }
    }

    suspend fun addCurrentSong() {
        // Only a song with an online id can be added; its details are fetched because the playlist
        // holds full song entries, not ids.
        val current = playback.state.value.onlineSongId ?: return
        mutatePlaylist { songs ->
            if (songs.any { it.id == current }) songs else {
                val detail = repository.songDetail(current)
                if (detail is OnlineResult.Success) songs + detail.value else {
                    // On failure the list comes back unchanged, so mutatePlaylist sees no change
                    // and uploads nothing.
                    fail((detail as OnlineResult.Failure).reason)
                    songs
                }
            }
        }
    }

    suspend fun addSong(song: NeteaseSong) = mutatePlaylist { songs ->
        if (songs.any { it.id == song.id }) songs else songs + song
    }

    suspend fun removeSong(songId: String) = mutatePlaylist { songs ->
        songs.filterNot { it.id == songId }
    }

    suspend fun playSong(songId: String) {
        val room = mutableState.value.room ?: return
        val songs = mutableState.value.playlist
        // A song that is not in the room playlist is ignored.
        val index = songs.indexOfFirst { it.id == songId }.takeIf { it >= 0 } ?: return
        val prev = playback.state.value.onlineSongId
        // Stays null when the same song is replayed; otherwise the monitor skips pushing the old
        // song while the player still shows it.
        replacedSongId = prev?.takeIf { it != songId }
        playback.playItems(songs.map(NeteaseSong::toPlayableItem), index, "网易云一起听", PlaybackSourceMode.Online)
        clientSeq += 1
        // Sent as playing from position 0, with the previous song id or an empty string.
        repository.listenTogetherPlayCommand(
            room.roomId,
            songId,
            prev.orEmpty(),
            true,
            0L,
            clientSeq,
        )
        lastSongId = songId
        lastPlaying = true
    }

    // Applies the transform to the latest server playlist and uploads it only when the song order changed.
    private suspend fun mutatePlaylist(transform: suspend (List<NeteaseSong>) -> List<NeteaseSong>) {
        val room = mutableState.value.room ?: return
        // Holding the lock across fetch and upload keeps two edits from reading the same server
        // list and overwriting each other.
        playlistMutex.withLock {
            mutableState.value = mutableState.value.copy(playlistBusy = true, message = null)
            val current = when (val result = repository.listenTogetherPlaylist(room.roomId)) {
                is OnlineResult.Success -> result.value
                is OnlineResult.Failure -> {
                    mutableState.value = mutableState.value.copy(playlistBusy = false)
                    return fail(result.reason)
                }
            }
            // distinctBy keeps the first entry for each id.
            val updated = transform(current).distinctBy(NeteaseSong::id)
            // Only id order counts, e.g. [a, b] to [a, b] skips the upload while [a, b] to [b, a]
            // uploads.
            if (updated.map(NeteaseSong::id) == current.map(NeteaseSong::id)) {
                mutableState.value = mutableState.value.copy(playlistBusy = false, playlist = current)
                return
            }
            // Shown before the upload; the fetched list is put back if the upload fails, and on
            // success refreshPlaylist clears playlistBusy.
            mutableState.value = mutableState.value.copy(playlist = updated)
            clientSeq += 1
            when (val result = repository.listenTogetherReplacePlaylist(room.roomId, updated.map(NeteaseSong::id), clientSeq)) {
                is OnlineResult.Success -> refreshPlaylist()
                is OnlineResult.Failure -> {
                    mutableState.value = mutableState.value.copy(playlistBusy = false, playlist = current)
                    fail(result.reason)
                }
            }
        }
    }

    suspend fun leave() {
        val room = mutableState.value.room ?: return
        mutableState.value = mutableState.value.copy(busy = true, message = null)
        // On failure the room stays and fail clears busy.
        when (val result = repository.listenTogetherEnd(room.roomId)) {
            is OnlineResult.Success -> clear()
            is OnlineResult.Failure -> fail(result.reason)
        }
    }

    /**
     * parseInvitation reads roomId and inviterId back from such a link; a null song id leaves
     * songId empty.
     */
    fun inviteUrl(currentSongId: String?): String? {
        val room = mutableState.value.room ?: return null
        return "https://st.music.163.com/listen-together/share/?songId=${currentSongId.orEmpty()}&roomId=${room.roomId}&inviterId=${room.inviterId}"
    }

    // Every 5 seconds: sends a heartbeat, pushes the host's playback changes and polls the room status.
    private fun startMonitor() {
        // Cancelling first keeps a single loop when create or join runs again.
        monitorJob?.cancel()
        monitorJob = scope.launch {
            while (true) {
                // The loop ends once clear has removed the room.
                val room = mutableState.value.room ?: break
                val player = playback.state.value
                val songId = player.onlineSongId
                // The replaced-song guard is dropped as soon as the player shows a different song.
                if (songId != replacedSongId) replacedSongId = null
                if (player.mediaSource == MediaSource.Netease && !songId.isNullOrBlank()) {
                    repository.listenTogetherHeartbeat(room.roomId, songId, player.isPlaying, player.positionMs)
                    // E.g. last announced a and playing, player now on a and paused: a pause
                    // command at the current position goes out, and a later tick with a still
                    // paused sends nothing.
                    if (mutableState.value.isHost && songId != replacedSongId && (songId != lastSongId || player.isPlaying != lastPlaying)) {
                        clientSeq += 1
                        repository.listenTogetherPlayCommand(
                            room.roomId,
                            songId,
                            lastSongId.orEmpty(),
                            player.isPlaying,
                            player.positionMs,
                            clientSeq,
                        )
                        lastSongId = songId
                        lastPlaying = player.isPlaying
                    }
                }
                when (val status = repository.listenTogetherStatus()) {
                    is OnlineResult.Success -> {
                        if (status.value == null) {
                            // A success with no room means the room is gone; clear cancels this
                            // job, so the loop stops at the delay.
                            clear()
                        } else {
                            val merged = status.value.copy(
                                inviterId = status.value.inviterId.ifBlank { mutableState.value.room?.inviterId.orEmpty() },
                            )
                            mutableState.value = mutableState.value.copy(room = merged, message = null)
                            // Skipped while an edit is in progress so the list shown during an
                            // edit is not overwritten.
                            if (!mutableState.value.playlistBusy) refreshPlaylist()
                        }
                    }
                    is OnlineResult.Failure -> mutableState.value = mutableState.value.copy(message = status.reason.displayMessage())
                }
                // A failed status only sets a message, and the loop keeps polling.
                delay(5_000)
            }
        }
    }

    private fun clear() {
        monitorJob?.cancel()
        monitorJob = null
        lastSongId = null
        lastPlaying = null
        replacedSongId = null
        mutableState.value = NeteaseListenTogetherState()
    }

    private fun fail(reason: OnlineFailure) {
        // Both busy flags are cleared so nothing is left waiting, while room and playlist are
        // kept.
        mutableState.value = mutableState.value.copy(busy = false, playlistBusy = false, message = reason.displayMessage())
    }

    private fun parseInvitation(raw: String): ParsedInvitation? {
        val input = raw.trim()
        if (input.isBlank()) return null
        // A roomId parameter wins; otherwise input without a scheme or query is taken as the id
        // itself, e.g. 123 gives room 123 with no inviter, while a link lacking roomId gives null.
        val roomId = parseInvitationParameter(input, "roomId") ?: input.takeIf {
            !it.contains("://") && !it.contains('?')
        }
        return roomId?.takeIf(String::isNotBlank)?.let {
            ParsedInvitation(roomId = it, inviterId = parseInvitationParameter(input, "inviterId"))
        }
    }

    private fun parseInvitationParameter(input: String, name: String): String? {
        // The name must follow ?, & or the start of input and matches in any case; the value runs
        // to the next &, #, whitespace or end of input.
        val value = Regex("""(?:[?&]|^)$name=([^&#\s]+)""", RegexOption.IGNORE_CASE)
            .find(input)
            ?.groupValues
            ?.getOrNull(1)
            ?: return null
        // A value that is blank after URL-decoding, or has a malformed escape, counts as absent.
        return runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8.name()) }.getOrNull()?.takeIf(String::isNotBlank)
    }

    private data class ParsedInvitation(val roomId: String, val inviterId: String?)

    /**
     * Maps each failure kind to a message for the user; a Server failure without its own message
     * gets a generic text.
     */
    private fun OnlineFailure.displayMessage() = when (this) {
        is OnlineFailure.RateLimited -> "请求过于频繁，请稍后再试"
        OnlineFailure.Offline -> "网络不可用"
        OnlineFailure.Timeout -> "一起听服务连接超时"
        OnlineFailure.LoginRequired, OnlineFailure.TokenExpired -> "请先登录网易云音乐"
        is OnlineFailure.Server -> message ?: "网易云一起听请求失败"
        OnlineFailure.RegionRestricted -> "当前地区无法使用一起听"
        OnlineFailure.VipRequired -> "当前账号权限不足"
        OnlineFailure.Unavailable -> "网易云一起听当前不可用"
        is OnlineFailure.Configuration -> message
    }
}
