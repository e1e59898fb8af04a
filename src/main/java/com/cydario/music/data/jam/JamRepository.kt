/*
 * Keeps this client's view of a shared Jam room in one StateFlow. It creates or joins a room over
 * HTTP through JamApi, then keeps one JamSocket whose callbacks feed server snapshots,
 * acknowledgements, rejections and clock samples back into that state. Queue edits are shown at
 * once and recorded in the pending maps. Each snapshot is matched against those records: settled
 * ones are dropped, and the rest are laid over the server queue again. Reliable commands wait in
 * pendingCommands until they are accepted, rejected or expired, and they are resent after
 * snapshots while connected. A generation counter ties socket callbacks to the newest connection,
 * and leave() resets every piece of shared state.
 */
package com.cydario.music.data.jam

import android.content.Context
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Client side of a Jam room: the socket connection, optimistic queue edits
 * and the commands still waiting for the server's acknowledgement.
 */
class JamRepository(context: Context) {
    /**
     * Holds the base URL and the saved session under KEY_SESSION; the application context is used
     * so the repository does not keep an Activity alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences("cydario_jam", Context.MODE_PRIVATE)
    /**
     * One client is shared by the HTTP api and by every JamSocket that connectSession creates.
     */
    private val client = createJamHttpClient()
    private val api = JamApi(client)
    /**
     * Heartbeat and reconnect coroutines run on the main dispatcher; SupervisorJob keeps a failing
     * child from cancelling the other jobs in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Every change replaces the whole JamState through copy, so readers always see a consistent
     * snapshot.
     */
    private val mutableState = MutableStateFlow(JamState())
    val state: StateFlow<JamState> = mutableState.asStateFlow()

    /**
     * Replaced by each connectSession and set to null by leave().
     */
    @Volatile
    private var socket: JamSocket? = null
    private var heartbeatJob: Job? = null
    /**
     * Incremented by connectSession and leave(). Each socket's callbacks capture the value from
     * when the socket was created, so a late callback from an aborted socket cannot change state.
     */
    private val connectionGeneration = AtomicLong()
    /**
     * Set when the socket opens and on every inbound message; the heartbeat loop measures silence
     * against it.
     */
    private val lastInboundAtMs = AtomicLong()
    private var reconnectJob: Job? = null
    /**
     * Exponent for the reconnect backoff; it is reset to 0 when a socket opens.
     */
    private var reconnectAttempt = 0
    /**
     * True only after leave(). It blocks reconnects and socket callbacks until connectSession
     * clears it.
     */
    private var manualClose = false
    /**
     * Keyed by clientAddId (localId). Insertion order is the order of resends, and an entry leaves
     * when a snapshot contains its track, when it is rejected, or when it is removed locally.
     */
    private val pendingAdds = LinkedHashMap<String, PendingJamAdd>()
    /**
     * Server entry ids hidden from the displayed queue until a snapshot no longer contains them.
     */
    private val pendingRemovals = linkedSetOf<String>()
    /**
     * Entry id to wanted index. It is reapplied over every snapshot until the server index equals
     * the target.
     */
    private val pendingMoves = LinkedHashMap<String, Int>()
    /**
     * Reliable commands by command id, kept until they are accepted, rejected, replaced, evicted
     * by the size bound or older than COMMAND_TTL_MS.
     */
    private val pendingCommands = LinkedHashMap<String, PendingJamCommand>()
    /** Inherited tracks that have not been added to the room queue yet. */
    private val inheritedQueueBacklog = ArrayDeque<JamTrackSeed>()
    /**
     * Playback entry id at the time of the last add. While playback stays on that entry, the next
     * add goes right after lastInsertedEntryId.
     */
    private var insertionAnchorEntryId: String? = null
    /**
     * Starts as the pending: id and is swapped for the server id once a snapshot matches the add.
     */
    private var lastInsertedEntryId: String? = null
    @Volatile
    private var replacementInProgress = false
    /** Server entry id of the first replacement track once the replacement has settled. */
    @Volatile
    private var completedReplacementEntryId: String? = null
    /**
     * clientAddIds of the replacement tracks in their given order; the first id still in this set
     * decides completedReplacementEntryId.
     */
    private val replacementClientAddIds = linkedSetOf<String>()
    /**
     * Server queue size at which the replacement counts as settled; remove() lowers it when a
     * replacement track is dropped.
     */
    private var replacementTargetSize = 0
    /** Last room as sent by the server, without local optimistic edits; cleared when leaving. */
    @Volatile
    private var lastServerRoom: JamRoom? = null
    /** Set once the server rejects participant.update as an unknown command. */
    private var legacyProfileUpdateUnsupported = false

    var baseUrl: String
        get() = prefs.getString("base_url", DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        set(value) {
            prefs.edit().putString("base_url", value.trim().trimEnd('/')).apply()
        }

    /**
     * Restores the persisted session and reconnects it. A value that cannot be parsed is deleted
     * instead. The saved room has no queue or participants, so those arrive with the first
     * snapshot.
     */
    init {
        prefs.getString(KEY_SESSION, null)?.let { raw ->
            runCatching { JSONObject(raw).toJamSession() }
                .onSuccess(::connectSession)
                .onFailure { prefs.edit().remove(KEY_SESSION).apply() }
        }
    }

    /**
     * baseUrl is stored before the request so the socket in connectSession uses it. Resetting the
     * state to a fresh JamState drops any previous room, which makes connectSession start in
     * Connecting with session.room.
     */
    suspend fun createRoom(
        baseUrl: String,
        hostName: String,
        avatarUrl: String?,
        roomName: String?
    ): Result<JamSession> {
        this.baseUrl = baseUrl
        mutableState.value = JamState(connection = JamConnectionState.Connecting)
        return api.createRoom(this.baseUrl, hostName, avatarUrl, roomName).onSuccess(::connectSession)
            .onFailure { mutableState.value = JamState(connection = JamConnectionState.Error, message = it.message) }
    }

    /**
     * Same flow as createRoom, but it joins an existing room by its code.
     */
    suspend fun joinRoom(
        baseUrl: String,
        code: String,
        displayName: String,
        avatarUrl: String?
    ): Result<JamSession> {
        this.baseUrl = baseUrl
        mutableState.value = JamState(connection = JamConnectionState.Connecting)
        return api.joinRoom(this.baseUrl, code, displayName, avatarUrl).onSuccess(::connectSession)
            .onFailure { mutableState.value = JamState(connection = JamConnectionState.Error, message = it.message) }
    }

    /**
     * Returns false when there is no room or the caller may not add; otherwise addSeed shows the
     * track at once.
     */
    fun addTrack(
        sourceId: String,
        title: String,
        artistName: String,
        albumTitle: String = "",
        artworkUrl: String? = null,
        durationMs: Long = 0L,
        toIndex: Int? = null,
        /** User-selected plays should become the next occupied slot. */
        insertAfterCurrent: Boolean = true
    ): Boolean = addSeed(
        JamTrackSeed(sourceId, title, artistName, albumTitle, artworkUrl, durationMs),
        toIndex = toIndex,
        insertAfterCurrent = insertAfterCurrent
    )

    /**
     * With neither toIndex nor insertAfterCurrent, the track goes to the end. Example: queue [A,
     * B(playing), C]; the first add lands at 2 as pending:x. A second add while B still plays
     * continues the chain at 3, so consecutive picks keep their order after B instead of each
     * jumping ahead of the previous one.
     */
    private fun addSeed(
        track: JamTrackSeed,
        toIndex: Int? = null,
        insertAfterCurrent: Boolean = true
    ): Boolean {
        val snapshot = mutableState.value
        val room = snapshot.room ?: return false
        if (!mayAdd(snapshot)) return false
        val clientId = UUID.randomUUID().toString()
        val pendingEntryId = "pending:$clientId"
        // Computed before the anchor is updated below; a change of the playing entry starts a new
        // chain after the current entry.
        val sameInsertionChain = insertionAnchorEntryId == room.playback.entryId
        val targetIndex = if (insertAfterCurrent || toIndex != null) {
            (toIndex ?: nextInsertionIndex(
                queue = room.queue,
                currentEntryId = room.playback.entryId,
                previousInsertedEntryId = lastInsertedEntryId,
                sameInsertionChain = sameInsertionChain
            )).coerceIn(0, room.queue.size)
        } else {
            room.queue.size
        }
        insertionAnchorEntryId = room.playback.entryId
        lastInsertedEntryId = pendingEntryId
        val pending = PendingJamAdd(clientId, track, targetIndex)
        // This record, not the displayed entry, is what applyOptimisticQueue and flushPendingAdds
        // use to recreate and resend the add after later snapshots.
        synchronized(pendingAdds) { pendingAdds[clientId] = pending }
        // The pending: id and clientAddId let handleRoomSnapshot recognise the server's copy of
        // this entry and replace it.
        val optimistic = JamQueueEntry(
            entryId = pendingEntryId,
            source = "NETEASE",
            sourceId = track.sourceId,
            title = track.title,
            artist = track.artist,
            album = track.album,
            artworkUrl = track.artworkUrl,
            durationMs = track.durationMs.coerceAtLeast(0L),
            requestedBy = snapshot.session?.participantId.orEmpty(),
            clientAddId = clientId
        )
        val nextQueue = room.queue.toMutableList().apply { add(targetIndex, optimistic) }
        mutableState.value = snapshot.copy(
            room = room.copy(queue = nextQueue),
            message = null
        )
        // While disconnected the optimistic item and its pending add are kept
        // and sent once the connection is back.
        if (snapshot.connection != JamConnectionState.Connected) {
            mutableState.value = mutableState.value.copy(
                message = "Jam 正在重连，歌曲将在连接恢复后加入"
            )
            scheduleReconnect()
            return true
        }
        // sendPendingAdd always reports true, because an unsent add stays queued.
        return sendPendingAdd(pending)
    }

    /**
     * Adds the first page of tracks to the end of the queue and keeps the rest
     * as a backlog for [loadNextInheritedPage].
     */
    fun inheritPlaybackQueue(
        tracks: List<JamTrackSeed>,
        pageSize: Int = 100
    ): Int {
        // A pageSize below 1 is treated as 1. Example: 250 tracks with pageSize 100 adds 100 now
        // and leaves 150 in the backlog.
        val firstBatch = tracks.take(pageSize.coerceAtLeast(1))
        // Clearing first means a new inheritance replaces any backlog left from an earlier one.
        synchronized(inheritedQueueBacklog) {
            inheritedQueueBacklog.clear()
            tracks.drop(firstBatch.size).forEach(inheritedQueueBacklog::addLast)
        }
        // The count covers only adds that addSeed accepted; the backlog is filled even when that
        // count is 0.
        return firstBatch.count { addSeed(it, insertAfterCurrent = false) }
    }

    fun loadNextInheritedPage(pageSize: Int = 100): Int {
        // Only the host pulls tracks from the inherited backlog.
        if (!mutableState.value.isHost) return 0
        // Takes up to pageSize seeds from the front under the lock, then adds them outside it.
        val batch = synchronized(inheritedQueueBacklog) {
            buildList {
                repeat(pageSize.coerceAtLeast(1)) { inheritedQueueBacklog.pollFirst()?.let(::add) }
            }
        }
        return batch.count { seed -> addSeed(seed, insertAfterCurrent = false) }
    }

    /**
     * Lets callers decide whether another loadNextInheritedPage call can add anything.
     */
    fun hasInheritedQueueBacklog(): Boolean =
        synchronized(inheritedQueueBacklog) { inheritedQueueBacklog.isNotEmpty() }

    /**
     * Replaces the whole queue: every current server entry is removed and the
     * given tracks are added in order. The replacement is finished once the
     * server queue holds exactly the new tracks.
     */
    fun replaceQueueFromPlayback(tracks: List<JamTrackSeed>): Boolean {
        val snapshot = mutableState.value
        val room = snapshot.room ?: return false
        // Needs an existing room, at least one track and, for guests, add, remove and
        // playback-control permission; the host passes every check.
        if (
            tracks.isEmpty() ||
            !mayAdd(snapshot) ||
            !mayRemove(snapshot) ||
            !mayControl(snapshot)
        ) return false

        // Only entries already on the server need queue.remove; older pending adds are discarded
        // with the records cleared below.
        val oldServerEntryIds = room.queue
            .filterNot { it.entryId.startsWith("pending:") }
            .map { it.entryId }
        // Each track's target index is its position in the list, so the server is asked for the
        // order 0..n-1.
        val additions = tracks.mapIndexed { index, track ->
            PendingJamAdd(UUID.randomUUID().toString(), track, index)
        }
        // Drops queued queue.* commands so earlier adds, removes and moves are not resent over the
        // replacement; other command types stay queued.
        synchronized(pendingCommands) {
            pendingCommands.entries.removeIf { it.value.type.startsWith("queue.") }
        }
        synchronized(pendingAdds) {
            pendingAdds.clear()
            additions.forEach { pendingAdds[it.localId] = it }
        }
        synchronized(pendingMoves) { pendingMoves.clear() }
        // The old ids are hidden at once, even if a snapshot arrives before the server has
        // processed the removes.
        synchronized(pendingRemovals) {
            pendingRemovals.clear()
            pendingRemovals.addAll(oldServerEntryIds)
        }
        synchronized(replacementClientAddIds) {
            replacementClientAddIds.clear()
            replacementClientAddIds.addAll(additions.map(PendingJamAdd::localId))
        }
        // Example: with 3 tracks, the replacement settles when the server queue has exactly 3
        // entries, all with clientAddIds from this replacement, and no add is pending.
        replacementTargetSize = tracks.size
        replacementInProgress = true
        completedReplacementEntryId = null
        // With the anchor cleared, the next addSeed inserts after the current entry. The chain
        // after the last replacement track continues only when the playback entry id is null.
        insertionAnchorEntryId = null
        lastInsertedEntryId = additions.lastOrNull()?.let { "pending:${it.localId}" }

        val participantId = snapshot.session?.participantId.orEmpty()
        val optimisticQueue = additions.map { pending ->
            JamQueueEntry(
                entryId = "pending:${pending.localId}",
                source = "NETEASE",
                sourceId = pending.track.sourceId,
                title = pending.track.title,
                artist = pending.track.artist,
                album = pending.track.album,
                artworkUrl = pending.track.artworkUrl,
                durationMs = pending.track.durationMs.coerceAtLeast(0L),
                requestedBy = participantId,
                clientAddId = pending.localId
            )
        }
        // The displayed queue becomes only the new tracks right away; the old entries are already
        // hidden by pendingRemovals.
        mutableState.value = snapshot.copy(
            room = room.copy(queue = optimisticQueue),
            message = null
        )
        // All adds are sent before the removes of the old entries.
        additions.forEach(::sendPendingAdd)
        oldServerEntryIds.forEach { entryId ->
            send("queue.remove", JSONObject().put("entryId", entryId), reliable = true)
        }
        return true
    }

    fun isReplacingQueue(): Boolean = replacementInProgress

    /**
     * Hands out the settled entry id once; later calls return null until another replacement
     * settles.
     */
    fun takeCompletedReplacementEntryId(): String? = synchronized(replacementClientAddIds) {
        completedReplacementEntryId.also { completedReplacementEntryId = null }
    }

    /**
     * The payload carries clientAddId so the server's entry can be matched back. Reusing
     * pending.commandId makes each resend overwrite the same pendingCommands entry instead of
     * adding another one.
     */
    private fun sendPendingAdd(pending: PendingJamAdd): Boolean {
        val payload = JSONObject()
            .put("source", "NETEASE")
            .put("clientAddId", pending.localId)
            .put("sourceId", pending.track.sourceId)
            .put("title", pending.track.title)
            .put("artist", pending.track.artist)
            .put("album", pending.track.album)
            .put("artworkUrl", pending.track.artworkUrl)
            .put("durationMs", pending.track.durationMs.coerceAtLeast(0L))
            .put("toIndex", pending.targetIndex)
        send("queue.add", payload, reliable = true, commandId = pending.commandId)
        return true
    }

    /**
     * Returns false when there is no room or the caller may not remove.
     */
    fun remove(entryId: String): Boolean {
        val snapshot = mutableState.value
        val room = snapshot.room ?: return false
        if (!mayRemove(snapshot)) return false
        // A track of a running replacement that is removed leaves the replacement's target, so
        // the replacement can still settle without it.
        val clientAddId = room.queue.firstOrNull { it.entryId == entryId }?.clientAddId
        if (replacementInProgress && clientAddId != null &&
            synchronized(replacementClientAddIds) { replacementClientAddIds.remove(clientAddId) }
        ) replacementTargetSize--
        if (entryId.startsWith("pending:")) {
            val localId = entryId.removePrefix("pending:")
            synchronized(pendingAdds) { pendingAdds.remove(localId) }
            synchronized(pendingCommands) {
                pendingCommands.entries.removeIf {
                    // Matches the compact form JSONObject.toString produces for the clientAddId
                    // field.
                    it.value.payload.contains("\"clientAddId\":\"$localId\"")
                }
            }
            if (lastInsertedEntryId == entryId) lastInsertedEntryId = null
            mutableState.value = snapshot.copy(
                room = room.copy(queue = room.queue.filterNot { it.entryId == entryId })
            )
            return true
        }
        // The entry stays hidden through pendingRemovals until a snapshot confirms it is gone.
        synchronized(pendingRemovals) { pendingRemovals += entryId }
        if (lastInsertedEntryId == entryId) lastInsertedEntryId = null
        mutableState.value = snapshot.copy(
            room = room.copy(queue = room.queue.filterNot { it.entryId == entryId }),
            message = null
        )
        val payload = JSONObject().put("entryId", entryId)
        return send("queue.remove", payload, reliable = true)
    }

    fun move(entryId: String, toIndex: Int): Boolean {
        val snapshot = mutableState.value
        val room = snapshot.room ?: return false
        if (!mayReorder(snapshot)) return false
        val fromIndex = room.queue.indexOfFirst { it.entryId == entryId }
        if (fromIndex < 0) return false
        // The queue is not empty here because fromIndex was found. Example: with 4 entries,
        // toIndex 9 becomes 3.
        val target = toIndex.coerceIn(room.queue.indices)
        if (fromIndex == target) return true
        // Removing and then inserting within a list of the same size makes target the entry's
        // final position.
        val nextQueue = room.queue.toMutableList().apply { add(target, removeAt(fromIndex)) }
        if (entryId.startsWith("pending:")) {
            val localId = entryId.removePrefix("pending:")
            synchronized(pendingAdds) {
                pendingAdds[localId]?.let { pendingAdds[localId] = it.copy(targetIndex = target) }
            }
            mutableState.value = snapshot.copy(room = room.copy(queue = nextQueue), message = null)
            return true  // the new index is sent with the pending queue.add
        }
        // Kept so applyOptimisticQueue shows the new order over snapshots until the server index
        // equals target.
        synchronized(pendingMoves) { pendingMoves[entryId] = target }
        mutableState.value = snapshot.copy(room = room.copy(queue = nextQueue), message = null)
        val payload = JSONObject().put("entryId", entryId).put("toIndex", target)
        return send("queue.move", payload, reliable = true)
    }

    /**
     * No permission check or optimistic change; the server's next snapshot shows the vote.
     */
    fun vote(entryId: String): Boolean {
        val payload = JSONObject().put("entryId", entryId)
        return send("queue.vote", payload, reliable = true)
    }

    /**
     * sampledAtServerMs converts local time to server time with the smoothed offset. Example:
     * local 1_000_000 with offset 250 gives 1_000_250. Unreliable updates are dropped while
     * disconnected; when reliable, send keeps only the newest one.
     */
    fun updatePlayback(
        entryId: String?,
        playing: Boolean,
        positionMs: Long,
        reliable: Boolean = false
    ): Boolean {
        val snapshot = mutableState.value
        if (!mayControl(snapshot)) return false
        val payload = JSONObject()
            .put("entryId", entryId ?: JSONObject.NULL)
            .put("playing", playing)
            .put("positionMs", positionMs.coerceAtLeast(0L))
            .put("sampledAtServerMs", System.currentTimeMillis() + snapshot.clockOffsetMs)
        return send("playback.update", payload, reliable = reliable)
    }

    /**
     * Sends the entry id the caller believes is playing; nothing changes locally until a snapshot
     * arrives.
     */
    fun skipNext(expectedEntryId: String): Boolean {
        val payload = JSONObject().put("expectedEntryId", expectedEntryId)
        return send("playback.skip", payload, reliable = true)
    }

    /**
     * No local permission check; the new flags appear only through the next snapshot.
     */
    fun updatePermissions(
        guestsCanAdd: Boolean,
        guestsCanRemove: Boolean,
        guestsCanReorder: Boolean,
        guestsCanControlPlayback: Boolean
    ): Boolean {
        val payload = JSONObject()
            .put("guestsCanAdd", guestsCanAdd)
            .put("guestsCanRemove", guestsCanRemove)
            .put("guestsCanReorder", guestsCanReorder)
            .put("guestsCanControlPlayback", guestsCanControlPlayback)
        return send("permissions.update", payload, reliable = true)
    }

    /**
     * The display name is sent trimmed. Once handleRejected marks the command as unknown, this
     * returns false without sending.
     */
    fun updateProfile(displayName: String, avatarUrl: String?): Boolean {
        // Stop sending the command once the backend has rejected it as unknown.
        if (legacyProfileUpdateUnsupported) return false
        val payload = JSONObject()
            .put("displayName", displayName.trim())
            .put("avatarUrl", avatarUrl)
        return send("participant.update", payload, reliable = true)
    }

    /**
     * Used for first connects, restores and every reconnect; the displayed room and pending
     * records survive it.
     */
    private fun connectSession(session: JamSession) {
        manualClose = false
        // lastServerRoom is kept across reconnects to the same room so snapshot diffing continues;
        // a different room replaces it.
        if (lastServerRoom?.roomId != session.room.roomId) lastServerRoom = session.room
        val generation = connectionGeneration.incrementAndGet()
        val previous = mutableState.value
        // Shows Connecting when no room is displayed yet. Otherwise it shows Reconnecting and
        // keeps the displayed room with its optimistic edits instead of session.room.
        mutableState.value = previous.copy(
            connection = if (previous.room == null) JamConnectionState.Connecting
            else JamConnectionState.Reconnecting,
            session = session,
            room = previous.room ?: session.room
        )
        saveSession(session)
        // The old socket's callbacks are already inert because the generation moved; aborting also
        // ends its network traffic.
        socket?.abort()
        socket = JamSocket(
            client = client,
            // Callbacks of an outdated connection are ignored through the
            // generation check.
            onOpen = {
                if (generation != connectionGeneration.get() || manualClose) return@JamSocket
                // A reconnect scheduled while this socket was connecting is no longer needed.
                reconnectJob?.cancel()
                reconnectAttempt = 0
                lastInboundAtMs.set(System.currentTimeMillis())
                mutableState.value = mutableState.value.copy(
                    connection = JamConnectionState.Connected,
                    message = null
                )
                startHeartbeat()
                pingClock()
            },
            onRoom = { room ->
                if (generation == connectionGeneration.get()) handleRoomSnapshot(room)
            },
            onAccepted = { commandId ->
                if (generation != connectionGeneration.get()) return@JamSocket
                synchronized(pendingCommands) { pendingCommands.remove(commandId) }
            },
            onRejected = { commandId, reason ->
                if (generation == connectionGeneration.get()) handleRejected(commandId, reason)
            },
            onError = { message ->
                if (generation == connectionGeneration.get()) {
                    // Errors only set the message; reconnecting is left to onClosed.
                    mutableState.value = mutableState.value.copy(message = message)
                }
            },
            onTimeSample = { clientSentAtMs, serverNow, receivedAtMs ->
                if (generation == connectionGeneration.get()) {
                    applyTimeSample(clientSentAtMs, serverNow, receivedAtMs)
                }
            },
            onInbound = {
                if (generation == connectionGeneration.get()) {
                    lastInboundAtMs.set(System.currentTimeMillis())
                }
            },
            onClosed = {
                if (generation == connectionGeneration.get() && !manualClose) scheduleReconnect()
            }
        ).also { it.connect(baseUrl, session.token) }
    }

    /**
     * Incoming server room: reject stale data, merge playback, mark old entries during a
     * replacement, match pending adds to new entries, prune settled removes and moves, check
     * whether the replacement settled, then display the server room with the remaining edits
     * applied and resend what is still queued.
     */
    private fun handleRoomSnapshot(incoming: JamRoom) {
        val old = mutableState.value
        val current = old.room
        if (isStaleSnapshot(current, incoming)) return
        // Ids from the last raw server room decide which incoming entries are new and may settle a
        // pending add.
        val previousServerQueue = lastServerRoom?.queue ?: current?.queue.orEmpty()
        val previousServerIds = previousServerQueue.mapTo(linkedSetOf()) { it.entryId }
        val serverRoom = mergeSnapshot(lastServerRoom ?: current, incoming)
        lastServerRoom = serverRoom
        // During a replacement, any server entry that is not one of the new tracks and is not
        // already being removed is treated as old, including one another participant added
        // meanwhile. It is hidden and removed below.
        val replacementOldEntryIds = if (replacementInProgress) {
            val allowedClientIds = synchronized(replacementClientAddIds) {
                replacementClientAddIds.toSet()
            }
            val locallyRemoved = synchronized(pendingRemovals) { pendingRemovals.toSet() }
            serverRoom.queue
                .filter { it.clientAddId !in allowedClientIds && it.entryId !in locallyRemoved }
                .map(JamQueueEntry::entryId)
        } else emptyList<String>()
        synchronized(pendingRemovals) { pendingRemovals += replacementOldEntryIds }
        val reorderToSend = mutableListOf<Pair<String, Int>>()
        val unmatchedNew = serverRoom.queue.filter { it.entryId !in previousServerIds }.toMutableList()
        val pendingSnapshot = synchronized(pendingAdds) { pendingAdds.values.toList() }
        for (pending in pendingSnapshot) {
            // Matched by clientAddId first, then by sourceId. Example: a pending add of sourceId
            // 42 with no echoed clientAddId takes the first new entry with sourceId 42. Matched
            // entries leave unmatchedNew, so each settles at most one add.
            val match = unmatchedNew.firstOrNull { it.clientAddId == pending.localId }
                ?: unmatchedNew.firstOrNull { it.sourceId == pending.track.sourceId }
                ?: continue
            unmatchedNew.remove(match)
            synchronized(pendingAdds) { pendingAdds.remove(pending.localId) }
            synchronized(pendingCommands) { pendingCommands.remove(pending.commandId) }
            if (lastInsertedEntryId == "pending:${pending.localId}") lastInsertedEntryId = match.entryId
            // Example: the add wanted index 2 but the server placed it at 5, so queue.move(entry,
            // 2) is queued and recorded in pendingMoves.
            if (serverRoom.queue.indexOf(match) != pending.targetIndex) {
                reorderToSend += match.entryId to pending.targetIndex
            }
        }
        synchronized(pendingRemovals) {
            // A removal is done once the snapshot no longer holds the id.
            pendingRemovals.removeIf { id -> serverRoom.queue.none { it.entryId == id } }
        }
        synchronized(pendingMoves) {
            // A move is done once the server index equals its target; new corrections from this
            // snapshot are recorded after the pruning.
            pendingMoves.entries.removeIf { (id, target) -> serverRoom.queue.indexOfFirst { it.entryId == id } == target }
            for ((id, target) in reorderToSend) pendingMoves[id] = target
        }
        if (replacementInProgress) {
            val orderedClientIds = synchronized(replacementClientAddIds) { replacementClientAddIds.toList() }
            val allowedClientIds = orderedClientIds.toSet()
            val allPendingAddsSettled = synchronized(pendingAdds) { pendingAdds.isEmpty() }
            // Settled means no add is pending, the size equals the target, and every server entry
            // belongs to this replacement.
            val transactionSettled = allPendingAddsSettled &&
                serverRoom.queue.size == replacementTargetSize &&
                serverRoom.queue.all { it.clientAddId in allowedClientIds }
            if (transactionSettled) {
                // The server id of the first replacement track still in the set, or null if that
                // track is not in the queue.
                completedReplacementEntryId = orderedClientIds.firstOrNull()?.let { clientId ->
                    serverRoom.queue.firstOrNull { it.clientAddId == clientId }?.entryId
                }
                replacementInProgress = false
            }
        }

        // Show the server room with the still pending local edits applied.
        val mergedRoom = applyOptimisticQueue(serverRoom)
        mutableState.value = old.copy(room = mergedRoom, message = null)
        // The saved session gets the raw server room; saveSession strips its queue and
        // participants anyway.
        old.session?.let { saveSession(it.copy(room = serverRoom)) }
        for ((entryId, targetIndex) in reorderToSend) {
            val payload = JSONObject().put("entryId", entryId).put("toIndex", targetIndex)
            send("queue.move", payload, reliable = true)
        }
        // Remove server entries that are not part of the ongoing replacement.
        for (oldEntryId in replacementOldEntryIds) {
            send("queue.remove", JSONObject().put("entryId", oldEntryId), reliable = true)
        }
        // Queued commands are resent before the pending adds; both do nothing unless connected.
        flushPendingCommands()
        flushPendingAdds()
    }

    /**
     * Builds the displayed room from a raw server room. Example: server [A,B,C], removal {B}, move
     * {C→0}, pending add X at 1: [A,C], then [C,A], then [C,X,A].
     */
    private fun applyOptimisticQueue(serverRoom: JamRoom): JamRoom {
        val displayed = serverRoom.queue.toMutableList()
        val removed = synchronized(pendingRemovals) { pendingRemovals.toSet() }
        displayed.removeAll { it.entryId in removed }
        // Preserve a pending user reorder when an unrelated participant snapshot
        // arrives before the server broadcasts the move command.
        synchronized(pendingMoves) { pendingMoves.toMap() }.forEach { (entryId, targetIndex) ->
            val fromIndex = displayed.indexOfFirst { it.entryId == entryId }
            if (fromIndex >= 0 && displayed.isNotEmpty()) {
                // Move targets are clamped because removals may have shortened the list.
                val boundedTarget = targetIndex.coerceIn(displayed.indices)
                displayed.add(boundedTarget, displayed.removeAt(fromIndex))
            }
        }
        val queuedAdds = synchronized(pendingAdds) { pendingAdds.values.toList() }
        val participantId = mutableState.value.session?.participantId.orEmpty()
        for (pending in queuedAdds) {
            // Skips adds whose pending entry is already in the list so none is shown twice.
            if (displayed.any { it.entryId == "pending:${pending.localId}" }) continue
            displayed.add(
                pending.targetIndex.coerceIn(0, displayed.size),
                JamQueueEntry(
                    entryId = "pending:${pending.localId}",
                    source = "NETEASE",
                    sourceId = pending.track.sourceId,
                    title = pending.track.title,
                    artist = pending.track.artist,
                    album = pending.track.album,
                    artworkUrl = pending.track.artworkUrl,
                    durationMs = pending.track.durationMs.coerceAtLeast(0L),
                    requestedBy = participantId,
                    clientAddId = pending.localId
                )
            )
        }
        return serverRoom.copy(queue = displayed)
    }

    private fun handleRejected(commandId: String, reason: String) {
        val rejected = synchronized(pendingCommands) {
            // A rejection without a command id drops all pending commands,
            // except that UNKNOWN_COMMAND only drops profile updates.
            val unknown = commandId.isBlank()
            val matched = if (unknown) null else pendingCommands.remove(commandId)
            if (reason == "UNKNOWN_COMMAND") {
                pendingCommands.entries.removeIf { it.value.type == "participant.update" }
            } else if (unknown) {
                pendingCommands.clear()
            }
            matched
        }
        // Only the rejected command itself marks profile updates unsupported; other rejections
        // with this reason fall through to the normal path.
        if (reason == "UNKNOWN_COMMAND" && rejected?.type == "participant.update") {
            // The backend does not support profile updates; stop sending them.
            legacyProfileUpdateUnsupported = true
            mutableState.value = mutableState.value.copy(message = null)
            return
        }
        // Dropping the local record stops applyOptimisticQueue from showing the rejected edit
        // again.
        rejected?.let(::discardRejectedOptimisticCommand)
        // Once replacementInProgress is false, later snapshots no longer mark or remove old
        // entries for the replacement.
        if (rejected?.type == "queue.add" && replacementInProgress) {
            // A rejected add ends the queue replacement.
            replacementInProgress = false
            completedReplacementEntryId = null
        }
        // Rebuild the displayed room from the last server room and the
        // remaining pending edits, and show the failure.
        val revertedRoom = lastServerRoom?.let(::applyOptimisticQueue) ?: mutableState.value.room
        mutableState.value = mutableState.value.copy(
            room = revertedRoom,
            message = reason.ifBlank { "Jam 命令执行失败" }
        )
    }

    private fun discardRejectedOptimisticCommand(command: PendingJamCommand) {
        // optString returns an empty string for a missing field, so the remove below then matches
        // nothing.
        val payload = runCatching { JSONObject(command.payload) }.getOrElse { return }
        when (command.type) {
            "queue.add" -> synchronized(pendingAdds) {
                pendingAdds.remove(payload.optString("clientAddId"))
            }
            "queue.remove" -> synchronized(pendingRemovals) {
                pendingRemovals.remove(payload.optString("entryId"))
            }
            "queue.move" -> synchronized(pendingMoves) {
                pendingMoves.remove(payload.optString("entryId"))
            }
        }
    }

    private fun send(
        type: String,
        payload: JSONObject = JSONObject(),
        reliable: Boolean = false,
        commandId: String = UUID.randomUUID().toString()
    ): Boolean {
        // Without a room, nothing is sent or queued.
        val room = mutableState.value.room ?: return false
        // Reliable commands are kept until acknowledged; only the newest
        // playback.update is retained and the map is bounded in size.
        val retainedPayload = payload.toString()
        val pendingCommand = PendingJamCommand(commandId, type, retainedPayload)
        if (reliable) {
            synchronized(pendingCommands) {
                // Each reliable playback.update replaces the previous one, so only the newest
                // position is resent.
                if (type == "playback.update") {
                    pendingCommands.entries.removeIf { it.value.type == type }
                }
                pendingCommands[commandId] = pendingCommand
                // The oldest entry is evicted first, so a 257th command pushes out the earliest
                // one still queued.
                while (pendingCommands.size > MAX_PENDING_COMMANDS) {
                    pendingCommands.remove(pendingCommands.keys.first())
                }
            }
        }
        val state = mutableState.value
        // When not connected, a reliable command is already queued, so it reports success and
        // starts a reconnect; an unreliable one is dropped and reports false.
        if (state.connection != JamConnectionState.Connected) {
            if (reliable) {
                mutableState.value = state.copy(message = "Jam 正在重连，操作将在恢复后同步")
                scheduleReconnect()
                return true
            }
            return false
        }
        // The command carries the revision of the displayed room at the moment of sending.
        val sent = socket?.send(type, room.revision, payload, commandId) == true
        if (!sent) scheduleReconnect()
        // A reliable command reports success even when the socket refused it, because it remains
        // queued for the next flush.
        return sent || reliable
    }

    /**
     * Expired commands are dropped first. The rest are resent with their original ids but with the
     * current room revision instead of the one they first carried.
     */
    private fun flushPendingCommands() {
        if (mutableState.value.connection != JamConnectionState.Connected) return
        val now = System.currentTimeMillis()
        val commands = synchronized(pendingCommands) {
            pendingCommands.entries.removeIf { now - it.value.createdAtMs > COMMAND_TTL_MS }
            pendingCommands.values.toList()
        }
        val revision = mutableState.value.room?.revision ?: return
        commands.forEach { command ->
            socket?.send(
                type = command.type,
                revision = revision,
                payload = JSONObject(command.payload),
                commandId = command.commandId
            )
        }
    }

    /**
     * Resends each pending add through send, which refreshes its pendingCommands entry under the
     * same command id.
     */
    private fun flushPendingAdds() {
        if (mutableState.value.connection != JamConnectionState.Connected) return
        synchronized(pendingAdds) { pendingAdds.values.toList() }.forEach(::sendPendingAdd)
    }

    /**
     * Every 3 seconds the loop checks inbound silence. After more than 12 seconds it aborts the
     * socket, schedules a reconnect and ends. Otherwise it sends an unreliable heartbeat and a
     * time ping.
     */
    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (true) {
                delay(HEARTBEAT_INTERVAL_MS)
                if (System.currentTimeMillis() - lastInboundAtMs.get() > INBOUND_TIMEOUT_MS) {
                    mutableState.value = mutableState.value.copy(
                        message = "Jam 网络响应超时，正在恢复连接…"
                    )
                    socket?.abort()
                    scheduleReconnect()
                    break
                }
                send("heartbeat")
                pingClock()
            }
        }
    }

    private fun pingClock(): Boolean {
        val payload = JSONObject().put("clientSentAtMs", System.currentTimeMillis())
        return send("time.ping", payload)
    }

    /**
     * Example: sent at 1000, received at 1100, serverNow 5060 gives rtt 100 and offset 5060 - 1050
     * = 4010. The first sample, or one with an rtt no larger than the last, replaces the offset. A
     * slower sample is blended: old 4000 and new 4040 give (12000 + 4040) / 4 = 4010.
     */
    private fun applyTimeSample(clientSentAtMs: Long, serverNow: Long, receivedAtMs: Long) {
        val rtt = (receivedAtMs - clientSentAtMs).coerceAtLeast(0L)
        val offset = serverNow - (clientSentAtMs + rtt / 2L)
        val old = mutableState.value
        val smoothedOffset = if (old.roundTripMs == 0L || rtt <= old.roundTripMs) offset else {
            ((old.clockOffsetMs * 3L) + offset) / 4L
        }
        mutableState.value = old.copy(clockOffsetMs = smoothedOffset, roundTripMs = rtt)
    }

    private fun scheduleReconnect() {
        // No reconnect after leave() or without a session, and never a second one while one is
        // already waiting.
        if (manualClose || mutableState.value.session == null) return
        if (reconnectJob?.isActive == true) return
        heartbeatJob?.cancel()
        mutableState.value = mutableState.value.copy(connection = JamConnectionState.Reconnecting)
        reconnectJob = scope.launch {
            // The delay doubles from 500 ms: attempts 0 to 4 wait 500, 1000, 2000, 4000 and 8000
            // ms. From attempt 5 on, 16000 is capped to 15000. Up to 349 ms of random jitter is
            // added to each delay.
            val base = (500L shl reconnectAttempt.coerceAtMost(5)).coerceAtMost(15_000L)
            delay(base + Random.nextLong(0L, 350L))
            reconnectAttempt++
            if (!manualClose) mutableState.value.session?.let(::connectSession)
        }
    }

    fun leave() {
        // manualClose and the new generation are set before closing, so the closing socket's
        // onClosed cannot schedule a reconnect.
        manualClose = true
        connectionGeneration.incrementAndGet()
        reconnectJob?.cancel()
        heartbeatJob?.cancel()
        socket?.close()
        socket = null
        synchronized(pendingAdds) { pendingAdds.clear() }
        synchronized(pendingRemovals) { pendingRemovals.clear() }
        synchronized(pendingMoves) { pendingMoves.clear() }
        synchronized(pendingCommands) { pendingCommands.clear() }
        synchronized(inheritedQueueBacklog) { inheritedQueueBacklog.clear() }
        insertionAnchorEntryId = null
        lastInsertedEntryId = null
        replacementInProgress = false
        completedReplacementEntryId = null
        synchronized(replacementClientAddIds) { replacementClientAddIds.clear() }
        replacementTargetSize = 0
        lastServerRoom = null
        // Resets the state to a default JamState, and the saved session is deleted so init will
        // not reconnect it.
        mutableState.value = JamState()
        prefs.edit().remove(KEY_SESSION).apply()
    }

    /**
     * Only session identity and room metadata are stored; the queue and participants come back
     * with the first snapshot.
     */
    private fun saveSession(session: JamSession) {
        val compactRoom = session.room.copy(participants = emptyList(), queue = emptyList())
        prefs.edit().putString(KEY_SESSION, session.toJsonString(compactRoom)).apply()
    }

    /**
     * The host is always allowed; a guest needs the matching room flag and is refused while there
     * is no room.
     */
    private fun mayAdd(state: JamState) = state.isHost || state.room?.permissions?.guestsCanAdd == true
    private fun mayRemove(state: JamState) = state.isHost || state.room?.permissions?.guestsCanRemove == true
    private fun mayReorder(state: JamState) = state.isHost || state.room?.permissions?.guestsCanReorder == true
    private fun mayControl(state: JamState) =
        state.isHost || state.room?.permissions?.guestsCanControlPlayback == true

    private fun nextInsertionIndex(
        queue: List<JamQueueEntry>,
        currentEntryId: String?,
        previousInsertedEntryId: String?,
        sameInsertionChain: Boolean
    ): Int {
        // The previous insert counts only within the same chain and only while it is still in the
        // queue; otherwise the index is right after the current entry, or the end if that entry is
        // not found.
        val previousIndex = previousInsertedEntryId
            ?.takeIf { sameInsertionChain }
            ?.let { id -> queue.indexOfFirst { it.entryId == id } }
            ?.takeIf { it >= 0 }
        if (previousIndex != null) return previousIndex + 1
        val currentIndex = queue.indexOfFirst { it.entryId == currentEntryId }
        return if (currentIndex >= 0) currentIndex + 1 else queue.size
    }

    /**
     * Snapshots of another room, or arriving with no room shown, are never stale. Example: with
     * rev 10 and seq 5 shown, rev 10 seq 4 and rev 9 are stale, and rev 11 seq 1 is accepted.
     */
    private fun isStaleSnapshot(current: JamRoom?, incoming: JamRoom): Boolean {
        if (current?.roomId != incoming.roomId) return false
        return incoming.revision < current.revision ||
            (incoming.revision == current.revision && incoming.playback.sequence < current.playback.sequence)
    }

    /**
     * A newer or equal revision with an older playback sequence keeps the current playback; every
     * other incoming room is taken as is.
     */
    private fun mergeSnapshot(current: JamRoom?, incoming: JamRoom): JamRoom {
        if (current?.roomId != incoming.roomId) return incoming
        return if (
            incoming.revision >= current.revision &&
            incoming.playback.sequence < current.playback.sequence
        ) {
            incoming.copy(playback = current.playback)
        } else {
            incoming
        }
    }

    companion object {
        private const val KEY_SESSION = "active_session"
        private const val HEARTBEAT_INTERVAL_MS = 3_000L
        /**
         * Four heartbeat intervals without any inbound message count as a dead connection.
         */
        private const val INBOUND_TIMEOUT_MS = 12_000L
        /**
         * Reliable commands older than two minutes are dropped by the next flush.
         */
        private const val COMMAND_TTL_MS = 120_000L
        private const val MAX_PENDING_COMMANDS = 256
        const val DEFAULT_BASE_URL = "http://10.0.2.2:8787"
    }
}

/**
 * Builds the shared HTTP client. TLS uses a trust manager that forwards every check to the
 * platform's default X509 trust manager, and first() throws if none exists. It connects within 10
 * seconds, reads within 15, and sends web socket pings every 10 seconds.
 */
private fun createJamHttpClient(): OkHttpClient {
    // Server certificates are checked against the platform's default trust store.
    val platformTrustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }
        .trustManagers
        .filterIsInstance<X509TrustManager>()
        .first()
    val trustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            platformTrustManager.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            platformTrustManager.checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = platformTrustManager.acceptedIssuers
    }
    // The context gets only the forwarding trust manager and no key managers, so no client
    // certificate is offered.
    val sslContext = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
    }
    return OkHttpClient.Builder()
        .sslSocketFactory(sslContext.socketFactory, trustManager)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .pingInterval(10, TimeUnit.SECONDS)
        .build()
}
