/*
 * Connects to the app's playback service as a Media3 controller and mirrors the player into one
 * `PlaybackUiState` flow plus a separate A/B loop flow for the UI. Player events, a 500 ms
 * position poll, liked-song updates and online-quality updates all feed that state, and `refresh`
 * rebuilds most of it from the player each time. Commands go to the service as custom session
 * commands. Several commands also patch the local state straight away, and the next player event
 * overwrites those guesses. `connect` must finish before `send` does anything, so commands issued
 * while disconnected are dropped, except `playItems`, which connects first.
 */
package com.cydario.music.playback

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.cydario.music.ServiceLocator
import com.cydario.music.data.model.MediaSource
import com.cydario.music.data.model.PlayableItem
import com.cydario.music.data.model.PlaybackSourceMode
import com.cydario.music.data.model.QueueSlots
import com.cydario.music.data.model.Track
import com.cydario.music.data.model.toPlayableItem
import com.cydario.music.data.online.OnlineAudioQuality
import com.cydario.music.util.PlayableItemJson
import com.cydario.music.util.Prefs
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class PlaybackController(private val context: Context) {

    /**
     * Null until `connect` completes and again after `disconnect`; `send`, the ticker and most
     * commands treat null as "do nothing".
     */
    private var controller: MediaController? = null
    /**
     * Shared by overlapping `connect` calls so they all await one controller build instead of
     * starting several.
     */
    private var pendingConnect: ListenableFuture<MediaController>? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var tickerJob: Job? = null

    /**
     * Starts with the saved app volume because `refresh` copies `appVolume` from the previous
     * state rather than from the player.
     */
    private val _state = MutableStateFlow(PlaybackUiState(appVolume = Prefs.appVolume(Prefs.get(context))))
    val state: StateFlow<PlaybackUiState> = _state.asStateFlow()
    /**
     * The anchor track and the count of `addToQueue(Track)` calls made while it was current, so
     * that several quick adds line up one after another behind the current track.
     */
    private var queueInsertAnchorTrackId: Long? = null
    private var queueInsertCount = 0

    // A/B loop state kept on the controller side and sent to the service
    private val _abLoop = MutableStateFlow(AbLoopState())
    val abLoop: StateFlow<AbLoopState> = _abLoop.asStateFlow()

    /**
     * `onEvents` fires once per batch of player changes, so a single `refresh` covers every kind
     * of change instead of each callback being handled separately.
     */
    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            refresh(player)
        }

        override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) = showQueueName(mediaMetadata)
    }

    /** The service names the queue and its collection in the playlist metadata, also when it restores a saved queue. */
    private fun showQueueName(metadata: MediaMetadata) {
        // Metadata without a title leaves the shown queue name and collection unchanged.
        val name = metadata.title ?: return
        _state.value = _state.value.copy(
            queueName = name.toString(),
            queueCollection = PlaybackQueueCollection.decode(metadata.extras?.getString("collection")),
        )
    }

    /**
     * Does nothing when already connected. A call made while another is connecting waits for that
     * same controller. The listener is attached before the first refresh, so changes after the
     * initial read are not missed.
     */
    suspend fun connect() {
        if (controller != null) return
        val token = SessionToken(context.applicationContext, ComponentName(context.applicationContext, PlaybackService::class.java))
        val future = pendingConnect
            ?: MediaController.Builder(context.applicationContext, token).buildAsync().also { pendingConnect = it }
        // `pendingConnect` is cleared whether the build succeeds or fails, so a failed attempt
        // lets the next call start a fresh build.
        val connected = try { future.await() } finally { pendingConnect = null }
        // A second caller that awaited the same future arrives after the first has stored it;
        // returning here keeps the listener from being attached twice.
        if (controller === connected) return
        controller = connected
        connected.addListener(listener)
        refresh(connected)
        showQueueName(connected.playlistMetadata)
        // Restarting the ticker here also restarts it after a `disconnect`/`connect` cycle,
        // because the ticker stops itself once the controller is null.
        startTicker()
    }

    fun disconnect() {
        tickerJob?.cancel()
        controller?.removeListener(listener)
        controller?.release()
        controller = null
    }

    init {
        // Liked-song changes only touch `favorite` when the current item is an online song with a
        // non-blank id, so local tracks keep the favorite flag from their extras.
        scope.launch {
            ServiceLocator.neteaseRepository.likedSongIds.collect { likedIds ->
                val current = _state.value
                val songId = current.onlineSongId
                if (current.mediaSource == MediaSource.Netease && !songId.isNullOrBlank()) {
                    _state.value = current.copy(favorite = likedIds.contains(songId))
                }
            }
        }
        scope.launch {
            // An update is applied only if it is for the song now playing; a result for a track
            // that has since been skipped is ignored.
            OnlineQualityRuntime.updates.collect { resolved ->
                val current = _state.value
                if (current.mediaSource == MediaSource.Netease &&
                    current.onlineSongId == resolved.songId
                ) {
                    _state.value = current.copy(
                        onlineQuality = resolved.quality,
                        onlineQualityResolved = true
                    )
                }
            }
        }
    }

    /**
     * Cancels any earlier ticker first, so at most one poll loop runs.
     */
    private fun startTicker() {
        tickerJob?.cancel()
        tickerJob = scope.launch {
            // Poll the playback position every 500 ms while connected.
            while (true) {
                delay(500)
                // The loop ends by itself after `disconnect` nulls the controller.
                val player = controller ?: break
                val current = _state.value
                val mediaId = player.currentMediaItem?.mediaId
                // Only `positionMs` is written; the flag passed along is true when playback is
                // wanted and has not reached the end.
                _state.value = current.copy(
                    positionMs = AutoMixRuntime.protectPosition(
                        mediaId,
                        player.currentPosition,
                        player.playWhenReady && player.playbackState != Player.STATE_ENDED
                    )
                )
            }
        }
    }

    private fun refresh(player: Player) {
        val mediaItem = player.currentMediaItem
        val extras = mediaItem?.mediaMetadata?.extras
        // Null when there is no current item or it has no local URI; `mergeTrack` then keeps the
        // previous track.
        val decodedTrack = mediaItem?.let(::trackFromMediaItem)
        val previous = _state.value.currentTrack
        val currentTrack = mergeTrack(previous, decodedTrack)
        // With extras present, `track_id` wins and falls back to the decoded id or -1; for
        // example, extras holding 42 give 42 even when decoding failed.
        val currentTrackId = when {
            extras != null -> extras.getLong("track_id", decodedTrack?.id ?: -1L)
            decodedTrack != null -> decodedTrack.id
            else -> -1L
        }
        // A/B points are cleared only on a real switch between tracks with positive ids, so online
        // items (id -1) and the first load keep any loop.
        if (previous != null && currentTrackId > 0L && previous.id != currentTrackId) {
            _abLoop.value = AbLoopState()
        }
        // Pairs of (media index, track) in play order. Items without a local URI are skipped, so a
        // visible position can differ from its media index, and `queueMediaIndices` records the
        // mapping.
        val visibleQueue = player.playbackTraversalOrder()
            .mapNotNull { index ->
                trackFromMediaItem(player.getMediaItemAt(index))?.let { index to it }
            }
        // Falls back to 0 when the current item was skipped or there is no current item.
        val visibleCurrent = visibleQueue.indexOfFirst { it.first == player.currentMediaItemIndex }
            .takeIf { it >= 0 } ?: 0
        // `playlistQueue` skips unmapped items, while `playlistQueueSourceIds` below has one entry
        // for every media item.
        val physicalQueue = (0 until player.mediaItemCount).mapNotNull { index ->
            trackFromMediaItem(player.getMediaItemAt(index))
        }
        val physicalOnlineSongIds = (0 until player.mediaItemCount).map { index ->
            player.getMediaItemAt(index).mediaMetadata.extras
                ?.getString("source_id")
                ?.takeIf { it.isNotBlank() }
        }
        val mediaSource = MediaSource.fromKey(extras?.getString("media_source"))
        val onlineSongId = extras?.getString("source_id")
            ?.takeIf { it.isNotBlank() }
        // A quality cached at runtime is only consulted for online songs.
        val runtimeQuality = if (mediaSource == MediaSource.Netease) {
            OnlineQualityRuntime.cached(onlineSongId)
        } else {
            null
        }
        val prev = _state.value
        _state.value = prev.copy(
            connected = true,
            isPlaying = player.playWhenReady,
            currentTrack = currentTrack,
            queue = visibleQueue.map { it.second },
            queueSourceIds = visibleQueue.map { (mediaIndex, _) ->
                player.getMediaItemAt(mediaIndex).mediaMetadata.extras
                    ?.getString("source_id")
                    ?.takeIf { it.isNotBlank() }
            },
            queueMediaIndices = visibleQueue.map { it.first },
            playlistQueue = physicalQueue,
            playlistQueueSourceIds = physicalOnlineSongIds,
            currentIndex = player.currentMediaItemIndex.coerceAtLeast(0),
            currentQueueIndex = visibleCurrent,
            positionMs = AutoMixRuntime.protectPosition(
                mediaItem?.mediaId,
                player.currentPosition.coerceAtLeast(0L),
                player.playWhenReady && player.playbackState != Player.STATE_ENDED
            ),
            durationMs = player.duration.takeIf { it > 0 } ?: currentTrack?.durationMs ?: 0,
            shuffle = player.shuffleModeEnabled,
            repeat = player.repeatMode,
            speed = player.playbackParameters.speed,
            appVolume = _state.value.appVolume,
            favorite = if (MediaSource.fromKey(extras?.getString("media_source")) == MediaSource.Netease &&
                ServiceLocator.neteaseRepository.hasLoadedLikedSongIds()
            ) {
                // For online songs, once the liked-id list has loaded, membership in it decides
                // the favorite flag; before that the extras or the track's flag are used.
                extras?.getString("source_id")
                    ?.let(ServiceLocator.neteaseRepository.likedSongIds.value::contains)
                    ?: false
            } else {
                extras?.getBoolean("favorite", currentTrack?.favorite ?: false) ?: (currentTrack?.favorite ?: false)
            },
            rating = extras?.getInt("rating", currentTrack?.rating ?: 0) ?: (currentTrack?.rating ?: 0),
            mediaSource = mediaSource,
            onlineQuality = OnlineAudioQuality.fromKey(extras?.getString("online_quality"))
                .takeIf { extras?.containsKey("online_quality") == true }
                ?: runtimeQuality ?: Prefs.neteaseAudioQuality(Prefs.get(context)),
            onlineQualityResolved = extras?.containsKey("online_quality") == true || runtimeQuality != null,
            onlineSongId = onlineSongId,
            currentMediaKey = mediaItem?.mediaId,
            onlineArtistId = extras?.getString("source_artist_id")?.takeIf { it.isNotBlank() },
            onlineAlbumId = extras?.getString("source_album_id")?.takeIf { it.isNotBlank() },
            onlineArtists = PlayableItemJson.decodeArtists(extras?.getString("source_artists_json")),
        )
        // A full database load is needed when the id changed, or when the shown track has no
        // folder path, or has neither artwork URI nor album id, which a light track decoded from
        // extras can lack.
        val needsFullLoad = currentTrackId > 0L && (
            previous?.id != currentTrackId ||
                (
                    currentTrack?.folderPath.isNullOrBlank() ||
                        (
                            currentTrack?.artworkUri.isNullOrBlank() &&
                                currentTrack?.albumId == 0L
                            )
                    )
            )
        if (needsFullLoad)
            // The load runs on the IO dispatcher. Its result is merged as the base, so database
            // fields win and a non-blank URI from the current state still replaces its URI.
            scope.launch(Dispatchers.IO) {
                val full = ServiceLocator.repository.trackById(currentTrackId)
                if (full != null) {
                    _state.value = _state.value.copy(
                        currentTrack = mergeTrack(full, _state.value.currentTrack)
                    )
                }
            }
    }

    // ---------- Commands ----------

    fun playTracks(
        tracks: List<Track>,
        startIndex: Int,
        queueName: String = "当前队列",
        sourceMode: PlaybackSourceMode = PlaybackSourceMode.Local,
        queueCollection: PlaybackQueueCollection? = null
    ) {
        // Converts to playable items and shares the rest of the path with `playItems`.
        playItems(tracks.map { it.toPlayableItem() }, startIndex, queueName, sourceMode, queueCollection)
    }

    fun playItems(
        items: List<PlayableItem>,
        startIndex: Int,
        queueName: String,
        sourceMode: PlaybackSourceMode,
        queueCollection: PlaybackQueueCollection? = null
    ) {
        // An empty list sends nothing and leaves the current queue as it is.
        if (items.isEmpty()) return

        if (controller == null) {
            scope.launch {
                // A failed connect is swallowed; `sendQueue` then still updates the local name and
                // queue, but `send` drops the command because there is no controller.
                runCatching { connect() }
                sendQueue(items, startIndex, queueName, sourceMode, queueCollection)
            }
        } else {
            sendQueue(items, startIndex, queueName, sourceMode, queueCollection)
        }
    }

    private fun sendQueue(
        items: List<PlayableItem>,
        startIndex: Int,
        queueName: String,
        sourceMode: PlaybackSourceMode,
        queueCollection: PlaybackQueueCollection?
    ) {
        val args = Bundle().apply {
            putString("tracks", PlayableItemJson.encode(items))
            putInt("index", startIndex)
            putString("name", queueName)
            putString("collection", queueCollection?.encode())
            // The slot chosen from the source mode is sent with the queue, which lets the service
            // keep local and other queues apart.
            putLong("queue_slot", QueueSlots.forMode(sourceMode))
        }
        send(AppCommands.PLAY_QUEUE, args)
        _state.value = _state.value.copy(
            queueName = queueName,
            queueCollection = queueCollection
        )
        val localTracks = items.mapNotNull(PlayableItem::localTrack)
        // The queue is predicted locally only when every item is a local track; mixed or online
        // lists wait for the player's own update. Clamping keeps `currentTrack` in range, although
        // `currentQueueIndex` takes `startIndex` as given.
        if (localTracks.size == items.size) {
            _state.value = _state.value.copy(
                queue = localTracks,
                currentTrack = localTracks[startIndex.coerceIn(localTracks.indices)],
                queueMediaIndices = localTracks.indices.toList(),
                currentQueueIndex = startIndex
            )
        }
    }

    fun toggle() { controller?.let { if (it.playWhenReady) it.pause() else it.play() } }

    fun setPlaying(playing: Boolean) {
        val player = controller ?: return
        if (playing && !player.playWhenReady) player.play()
        else if (!playing && player.playWhenReady) player.pause()
        // The requested value is published even if the player already matched it, so the UI
        // reflects it before the next event.
        _state.value = _state.value.copy(isPlaying = playing)
    }

    fun stopAndClearQueue() {
        controller?.let {
            it.stop()
            it.clearMediaItems()
        }
        val wasConnected = controller != null
        val savedQuality = Prefs.neteaseAudioQuality(Prefs.get(context))
        // A/B points belong to the cleared track.
        _abLoop.value = AbLoopState()
        // The state goes back to its defaults except the connection flag, the app volume and the
        // saved online quality.
        _state.value = PlaybackUiState(
            connected = wasConnected,
            appVolume = Prefs.appVolume(Prefs.get(context)),
            onlineQuality = savedQuality
        )
    }
    fun next() { controller?.let {
        // `hasNextMediaItem` follows the player's repeat and shuffle rules, so the fallback below
        // only runs at the end of the order.
        if (it.hasNextMediaItem()) {
            it.seekToNextMediaItem()
        } else if (it.shuffleModeEnabled && it.mediaItemCount > 1) {
            val current = it.currentMediaItemIndex.coerceAtLeast(0)
            // The offset is between 1 and count-1, so the jump never lands on the current item;
            // with 5 items, current 3 and offset 4, it goes to (3+4)%5 = 2.
            val offset = kotlin.random.Random.nextInt(1, it.mediaItemCount)
            it.seekTo((current + offset) % it.mediaItemCount, 0L)
            it.play()
        }
    } }
    fun previous() = controller?.seekToPreviousMediaItem()

    fun seekTo(ms: Long) {
        val player = controller ?: return
        AutoMixRuntime.clearHandoff()
        val duration = player.duration.takeIf { it > 0L }
        // Clamped to the known duration, or just to non-negative when the duration is unknown; a
        // duration of 200000 ms turns a request for 250000 into 200000.
        val clamped = duration?.let { ms.coerceIn(0L, it) } ?: ms.coerceAtLeast(0L)
        val shouldPlay = player.playWhenReady
        // Publishing the target first keeps the slider from jumping back until the next tick.
        _state.value = _state.value.copy(positionMs = clamped)
        player.seekTo(clamped)
        // An idle player (for example after an error or stop) is prepared again so the seek can
        // play, and playback resumes if it was on before the seek.
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        if (shouldPlay && !player.playWhenReady) player.play()
    }

    fun seekToQueueIndex(index: Int) {
        val player = controller ?: return
        AutoMixRuntime.clearHandoff()
        // Turns a visible queue position into a media index, using the position itself when no
        // mapping exists; out-of-range results are ignored.
        val mediaIndex = _state.value.queueMediaIndices.getOrElse(index) { index }
        if (mediaIndex in 0 until player.mediaItemCount) player.seekTo(mediaIndex, 0L)
    }

    /**
     * Takes a media index directly, bypassing the visible-to-media mapping.
     */
    fun seekToPhysicalQueueIndex(index: Int, positionMs: Long = 0L) {
        val player = controller ?: return
        AutoMixRuntime.clearHandoff()
        if (index in 0 until player.mediaItemCount) player.seekTo(index, positionMs)
    }

    fun addToQueue(track: Track) {
        addToQueue(track.toPlayableItem())
        val uiState = _state.value
        // In shuffle mode the visible order is decided by the player, so no local guess is made.
        if (uiState.shuffle) return
        val anchorId = uiState.currentTrack?.id
        // Back-to-back adds under the same current track stack up. With `currentIndex` 2, the
        // first add lands at 3 and the second at 4; a new current track resets the count.
        if (anchorId == queueInsertAnchorTrackId) queueInsertCount++
        else {
            queueInsertAnchorTrackId = anchorId
            queueInsertCount = 0
        }
        val position = (uiState.currentIndex + 1 + queueInsertCount).coerceAtMost(uiState.queue.size)
        val updated = uiState.queue.toMutableList().apply { add(position, track) }
        _state.value = uiState.copy(
            queue = updated,
            queueMediaIndices = updated.indices.toList()
        )
    }

    /**
     * Sends the item only; the local queue is updated by the player event that follows.
     */
    fun addToQueue(item: PlayableItem) {
        val args = Bundle().apply { putString("track", PlayableItemJson.encode(listOf(item))) }
        send(AppCommands.ADD_TO_QUEUE, args)
    }

    fun insertQueueItem(index: Int, item: PlayableItem) {
        val args = Bundle().apply {
            putInt("index", index.coerceAtLeast(0))
            putString("track", PlayableItemJson.encode(listOf(item)))
        }
        send(AppCommands.INSERT_QUEUE_ITEM, args)
    }

    /**
     * These direct variants send media indices to the service without touching the local state.
     */
    fun removeQueueIndexDirect(index: Int) {
        val args = Bundle().apply { putInt("index", index.coerceAtLeast(0)) }
        send(AppCommands.REMOVE_QUEUE_INDEX, args)
    }

    fun moveQueueItemDirect(from: Int, to: Int) {
        val args = Bundle().apply {
            putInt("from", from.coerceAtLeast(0))
            putInt("to", to.coerceAtLeast(0))
        }
        send(AppCommands.MOVE_QUEUE_INDEX, args)
    }

    /** Append items to the active queue. */
    fun appendToQueue(items: List<PlayableItem>) {
        if (items.isEmpty()) return
        val args = Bundle().apply {
            putString("tracks", PlayableItemJson.encode(items))
        }
        send(AppCommands.APPEND_TO_QUEUE, args)
    }

    fun removeFromQueue(trackId: Long) {
        val args = Bundle().apply { putLong("track_id", trackId) }
        send(AppCommands.REMOVE_FROM_QUEUE, args)
        val uiState = _state.value
        if (uiState.shuffle) return
        // Every entry with this id is removed from the local copy, and the visible order is then
        // assumed to match the media order.
        val updated = uiState.queue.filter { it.id != trackId }
        _state.value = uiState.copy(
            queue = updated,
            queueMediaIndices = updated.indices.toList()
        )
    }

    fun removeFromQueue(mediaKey: String) {
        send(AppCommands.REMOVE_FROM_QUEUE, Bundle().apply { putString("media_key", mediaKey) })
    }

    fun removeQueueIndex(index: Int) {
        val uiState = _state.value
        if (index !in uiState.queue.indices) return
        // Maps the visible position to a media index before sending, because the service works on
        // player indices.
        val mediaIndex = uiState.queueMediaIndices.getOrElse(index) { index }
        send(AppCommands.REMOVE_QUEUE_INDEX, Bundle().apply { putInt("index", mediaIndex) })
        if (uiState.shuffle) return
        val updated = uiState.queue.toMutableList().apply { removeAt(index) }
        // When an item before the current one is removed, the current index shifts down by one
        // (current 4, remove 1 → 3); otherwise it is capped at the new last index.
        val current = when {
            updated.isEmpty() -> 0
            index < uiState.currentIndex -> uiState.currentIndex - 1
            else -> uiState.currentIndex.coerceAtMost(updated.lastIndex)
        }
        _state.value = uiState.copy(
            queue = updated,
            queueMediaIndices = updated.indices.toList(),
            currentQueueIndex = current
        )
    }

    fun moveQueueItem(from: Int, to: Int) {
        val uiState = _state.value
        if (from !in uiState.queue.indices || to !in uiState.queue.indices || from == to) return
        val mediaFrom = uiState.queueMediaIndices.getOrElse(from) { from }
        val mediaTo = uiState.queueMediaIndices.getOrElse(to) { to }
        send(
            AppCommands.MOVE_QUEUE_INDEX,
            Bundle().apply {
                putInt("from", mediaFrom)
                putInt("to", mediaTo)
            }
        )
        if (uiState.shuffle) return
        // The current index follows the moved item, or shifts by one when an item crosses it; with
        // current 2, moving 0 to 3 gives 1, and moving 3 to 0 gives 3.
        val updated = uiState.queue.toMutableList().apply { add(to, removeAt(from)) }
        val current = when {
            uiState.currentIndex == from -> to
            from < uiState.currentIndex && to >= uiState.currentIndex -> uiState.currentIndex - 1
            from > uiState.currentIndex && to <= uiState.currentIndex -> uiState.currentIndex + 1
            else -> uiState.currentIndex
        }
        _state.value = uiState.copy(queue = updated, currentQueueIndex = current)
    }

    fun setShuffle(enabled: Boolean, rememberChoice: Boolean = true) {
        // With `rememberChoice` false the mode applies only to this session and is not saved.
        if (rememberChoice) {
            Prefs.setShuffleEnabled(Prefs.get(context), enabled)
        }
        controller?.shuffleModeEnabled = enabled
        _state.value = _state.value.copy(shuffle = enabled)
    }

    fun setRepeat(mode: Int, rememberChoice: Boolean = true) {
        // Values outside the player's repeat constants are pulled to the nearest end of that range
        // before they are saved or applied.
        val normalized = mode.coerceIn(
            Player.REPEAT_MODE_OFF,
            Player.REPEAT_MODE_ALL
        )
        if (rememberChoice) {
            Prefs.setRepeatMode(Prefs.get(context), normalized)
        }
        controller?.repeatMode = normalized
        _state.value = _state.value.copy(repeat = normalized)
    }

    fun cycleRepeatMode() {
        val player = controller ?: return
        // Cycles off → all → one → off, and always saves the choice, unlike `setRepeat`.
        val next = when (player.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
        player.repeatMode = next
        Prefs.setRepeatMode(Prefs.get(context), next)
        _state.value = _state.value.copy(repeat = next)
    }

    // ---------- A/B Loop ----------
    fun abLoopAction() {
        val loop = _abLoop.value
        val pos = controller?.currentPosition ?: 0L
        // Three presses: the first sets A with the loop still off, the second sets B and turns the
        // loop on, and the third clears it. Only the second and third reach the service. Without a
        // controller the position taken is 0.
        when {
            !loop.enabled && loop.aMs < 0 -> _abLoop.value = AbLoopState(false, pos)
            !loop.enabled && loop.bMs < 0 -> {
                _abLoop.value = AbLoopState(true, loop.aMs, pos)
                // Send to service for enforcement
                val args = Bundle().apply {
                    putBoolean("enabled", true)
                    putLong("a", loop.aMs)
                    putLong("b", pos)
                    // The track id lets the service tie the loop to the track it was set on.
                    putLong("track_id", _state.value.currentTrack?.id ?: -1L)
                }
                send(AppCommands.SET_AB_LOOP, args)
            }
            else -> {
                _abLoop.value = AbLoopState()
                send(AppCommands.SET_AB_LOOP, Bundle().apply { putBoolean("enabled", false) })
            }
        }
    }

    fun setSpeed(speed: Float) {
        // Published locally at once; the player's own speed replaces it on the next `refresh`.
        send(AppCommands.SPEED, Bundle().apply { putFloat("value", speed) })
        _state.value = _state.value.copy(speed = speed)
    }

    fun setAppVolume(volume: Float, persist: Boolean = false) {
        // Clamped to 0..1 before it is sent, saved (only when `persist` is true) and shown.
        val clamped = volume.coerceIn(0f, 1f)
        send(
            AppCommands.SET_APP_VOLUME,
            Bundle().apply {
                putFloat("value", clamped)
                putBoolean("persist", persist)
            }
        )
        if (persist) Prefs.setAppVolume(Prefs.get(context), clamped)
        _state.value = _state.value.copy(appVolume = clamped)
    }

    /** Persist the background-playback setting and forward it to the service. */
    fun setPersistentBackgroundPlayback(enabled: Boolean) {
        Prefs.setPersistentBackgroundPlayback(Prefs.get(context), enabled)
        send(
            AppCommands.SET_BACKGROUND_PLAYBACK,
            Bundle().apply { putBoolean("enabled", enabled) }
        )
    }

    fun setOnlineQuality(quality: OnlineAudioQuality) {
        // The current song's cached quality is dropped and the state is marked unresolved, so the
        // quality update from `OnlineQualityRuntime` that follows can mark it resolved again.
        OnlineQualityRuntime.invalidate(_state.value.onlineSongId)
        Prefs.setNeteaseAudioQuality(Prefs.get(context), quality)
        send(
            AppCommands.SET_ONLINE_QUALITY,
            Bundle().apply { putString("quality", quality.key) }
        )
        _state.value = _state.value.copy(
            onlineQuality = quality,
            onlineQualityResolved = false
        )
    }

    fun setFavorite(fav: Boolean) {
        // Needs a current track; the flag is set locally ahead of any confirmation.
        val track = _state.value.currentTrack ?: return
        send(AppCommands.SET_FAVORITE, Bundle().apply { putBoolean("value", fav); putLong("track_id", track.id) })
        _state.value = _state.value.copy(favorite = fav)
    }

    fun setRating(rating: Int) {
        val track = _state.value.currentTrack ?: return
        send(AppCommands.SET_RATING, Bundle().apply { putInt("value", rating); putLong("track_id", track.id) })
        _state.value = _state.value.copy(rating = rating)
    }

    fun sleepTimer(minutes: Int, endOfTrack: Boolean) {
        send(AppCommands.SLEEP_TIMER, Bundle().apply {
            putInt("minutes", minutes); putBoolean("end_of_track", endOfTrack)
        })
    }

    fun saveQueueNow() {
        send(AppCommands.SAVE_QUEUE_NOW, Bundle())
    }

    private fun send(action: String, args: Bundle) {
        val player = controller ?: return
        // The command's own extras stay empty; all parameters travel in `args`. Without a
        // controller the call is silently dropped.
        player.sendCustomCommand(SessionCommand(action, Bundle()), args)
    }
}

internal fun Player.playbackTraversalOrder(): List<Int> {
    // Without shuffle, or with an empty timeline, the order is simply 0..count-1.
    if (mediaItemCount <= 0) return emptyList()
    if (!shuffleModeEnabled || currentTimeline.isEmpty) return (0 until mediaItemCount).toList()
    val timeline = currentTimeline
    // Walks backwards through the shuffle order from the current item to reach its first item. The
    // seen set stops the walk if the timeline loops.
    var index = currentMediaItemIndex.coerceIn(0, mediaItemCount - 1)
    val seenBackward = mutableSetOf(index)
    while (true) {
        val previous = timeline.getPreviousWindowIndex(index, Player.REPEAT_MODE_OFF, true)
        if (previous == C.INDEX_UNSET || !seenBackward.add(previous)) break
        index = previous
    }
    val ordered = mutableListOf<Int>()
    val seen = linkedSetOf<Int>()
    // Then walks forward from that start; with shuffle order 2,0,1 and current 0, the backward
    // walk reaches 2 and the result is 2,0,1.
    while (index != C.INDEX_UNSET && seen.add(index)) {
        if (index in 0 until mediaItemCount) ordered += index
        index = timeline.getNextWindowIndex(
            index,
            Player.REPEAT_MODE_OFF,
            true,
        )
    }
    // Indices the walk never reached are appended in ascending order, so every media index appears
    // exactly once.
    for (missing in 0 until mediaItemCount) {
        if (missing !in seen) ordered += missing
    }
    return ordered
}

/**
 * Null light keeps existing. A different id, or a different URI where the id is unknown (online
 * items are all -1), means light replaces it outright. Otherwise a
 * non-blank light URI wins, and every other field keeps existing's value unless that value is
 * blank, zero or null.
 */
internal fun mergeTrack(existing: Track?, light: Track?): Track? {
    if (light == null) return existing
    // `&&` binds tighter than `||`, so the URI comparison only matters when the ids match and are
    // negative.
    if (existing == null || existing.id != light.id || existing.id < 0 && existing.uri != light.uri) return light
    return existing.copy(
        uri = if (light.uri.isNotBlank()) light.uri else existing.uri,
        title = if (existing.title.isNotBlank()) existing.title else light.title,
        artist = if (existing.artist.isNotBlank()) existing.artist else light.artist,
        album = if (existing.album.isNotBlank()) existing.album else light.album,
        albumArtist = if (existing.albumArtist.isNotBlank()) existing.albumArtist else light.albumArtist,
        genre = if (existing.genre.isNotBlank()) existing.genre else light.genre,
        durationMs = if (existing.durationMs > 0) existing.durationMs else light.durationMs,
        lyrics = existing.lyrics ?: light.lyrics,
        artworkUri = existing.artworkUri ?: light.artworkUri,
    )
}

/**
 * Bridges a Guava future to a coroutine. The callback runs on whichever thread completes the
 * future, and a result that arrives after the coroutine is no longer active is dropped.
 */
internal suspend fun <T> ListenableFuture<T>.await(): T = suspendCancellableCoroutine { cont ->
    Futures.addCallback(this, object : FutureCallback<T> {
        override fun onSuccess(result: T) { if (cont.isActive) cont.resume(result) }
        override fun onFailure(t: Throwable) { if (cont.isActive) cont.resumeWithException(t) }
    }, MoreExecutors.directExecutor())
}

fun trackFromMediaItem(mediaItem: MediaItem): Track? {
    val metadata = mediaItem.mediaMetadata
    val extras = metadata.extras
    // A missing id becomes -1, the same value online items carry.
    val id = extras?.getLong("track_id", -1L) ?: -1L
    // Only items with a local playback URI can be mapped to a track.
    val localConfiguration = mediaItem.localConfiguration ?: return null
    val uri = localConfiguration.uri?.toString() ?: return null
    return Track(
        id = id,
        uri = uri,
        title = metadata.title?.toString() ?: "未知标题",
        artist = metadata.artist?.toString().orEmpty(),
        album = metadata.albumTitle?.toString().orEmpty(),
        albumArtist = metadata.albumArtist?.toString().orEmpty(),
        genre = metadata.genre?.toString().orEmpty(),
        year = metadata.recordingYear ?: 0,
        trackNo = metadata.trackNumber ?: 0,
        discNo = metadata.discNumber ?: 0,
        albumId = extras?.getLong("album_id", 0L) ?: 0L,
        durationMs = metadata.durationMs ?: 0L,
        bitrate = 0,
        sampleRate = 0,
        format = extras?.getString("format").orEmpty(),
        filePath = extras?.getString("file_path").orEmpty(),
        folderPath = extras?.getString("folder_path").orEmpty(),
        folderName = extras?.getString("folder_name").orEmpty(),
        size = 0L,
        dateAdded = 0L,
        dateModified = extras?.getLong("date_modified", 0L) ?: 0L,
        playCount = 0,
        rating = extras?.getInt("rating", 0) ?: 0,
        favorite = extras?.getBoolean("favorite", false) ?: false,
        replayGainTrack = null,
        replayGainAlbum = null,
        lyrics = extras?.getString("lyrics"),
        hasEmbeddedArt = false,
        artworkUri = extras?.getString("source_artwork_uri"),
    )
}
