/*
 * Keeps the local player and a shared room's queue and playback clock in step, in both directions.
 * The init block starts three coroutines. The first applies each room snapshot to the local queue
 * and position. The second polls every 250 ms and publishes local playback to the room. The third
 * watches local playback for a queue started elsewhere and pushes it as the new room queue. They
 * share mutable fields: syncedEntryIds mirrors the local queue, appliedPlaybackSequence marks the
 * last remote change applied, and the suppression and pending-command fields stop the bridge's own
 * actions from being echoed back or undone by stale snapshots. Public controls fall through to the
 * plain player when no room exists.
 */
package com.cydario.music.data.jam

import androidx.media3.common.Player
import com.cydario.music.data.model.MediaSource
import com.cydario.music.data.model.PlayableItem
import com.cydario.music.data.model.PlaybackSourceMode
import com.cydario.music.playback.JamSyncRuntime
import com.cydario.music.playback.PlaybackController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

class JamPlaybackBridge(
    private val repository: JamRepository,
    private val playback: PlaybackController,
    private val scope: CoroutineScope
) {
    private var activeRoomId: String? = null
    /**
     * Entry ids in the order the local queue was last built or edited; reconcileQueueInPlace
     * treats index i here as local queue index i. An empty list means the local queue is not yet
     * room-owned.
     */
    private var syncedEntryIds: List<String> = emptyList()
    /**
     * Starts at -1 so that any room sequence of 0 or more counts as new.
     */
    private var appliedPlaybackSequence = -1L
    /**
     * Wall-clock time before which the polling loop publishes nothing.
     */
    private var suppressPublishingUntilMs = 0L
    /**
     * Baselines from the last successful publish and the last poll, used to detect a local seek,
     * pause or track change.
     */
    private var lastPublishedAtMs = 0L
    private var lastPublishedMediaKey: String? = null
    private var lastPublishedPlaying: Boolean? = null
    private var lastObservedPositionMs = 0L
    /**
     * Entry and time of the last end-of-track skip request, so that a skip for the same entry is
     * retried only after END_ADVANCE_RETRY_MS.
     */
    private var lastEndAdvanceEntryId: String? = null
    private var lastEndAdvanceAtMs = 0L
    /**
     * A local command not yet confirmed by the room. Until the room reports this entry or
     * pendingLocalUntilMs passes, snapshots are skipped, so an older room state cannot undo the
     * command.
     */
    private var pendingLocalEntryId: String? = null
    private var pendingLocalPositionMs: Long? = null
    private var pendingLocalUntilMs = 0L
    private var correctionJob: Job? = null
    /**
     * Rate-limits inherited page loads to one per 2 s.
     */
    private var lastInheritedLoadAtMs = 0L
    private var externalQueueJob: Job? = null
    /**
     * Set only after a successful replacement, so a failed one is attempted again on the next
     * emission.
     */
    private var lastExternalQueueFingerprint: String? = null
    /**
     * Position and play state captured when an outside queue was taken over; used once, when the
     * repository reports the replacement entry.
     */
    private var externalTakeoverPositionMs: Long? = null
    private var externalTakeoverPlaying: Boolean? = null
    /**
     * The user's shuffle and repeat modes from before activation, restored by deactivate.
     */
    private var savedShuffle: Boolean? = null
    private var savedRepeat: Int? = null

    init {
        scope.launch {
            repository.state.collect { jam ->
                val room = jam.room
                // deactivate returns at once if nothing is active, so repeated null rooms do no
                // work.
                if (room == null) {
                    deactivate()
                    return@collect
                }
                // A different room id resets per-room state before the snapshot is applied, which
                // forces a full rebuild.
                if (activeRoomId != room.roomId) activate(room.roomId)
                synchronizeSnapshot(jam, room)
            }
        }

        // Runs for the life of the scope, even with no room; publishLocalPlaybackIfNeeded returns
        // early in that case.
        scope.launch {
            while (true) {
                delay(250)
                publishLocalPlaybackIfNeeded()
            }
        }

        // A Netease queue started outside the Jam-owned queue replaces the room queue.
        scope.launch {
            playback.state.collect { local ->
                val jam = repository.state.value
                val room = jam.room ?: return@collect
                // No takeover happens before the first room queue is synced, or while a
                // replacement is already running.
                if (syncedEntryIds.isEmpty() || repository.isReplacingQueue()) return@collect
                if (local.mediaSource != MediaSource.Netease) return@collect
                // Items with jam: keys or a Cydario Jam queue name came from this bridge, so they
                // are not treated as an outside queue.
                if (local.currentMediaKey?.startsWith("jam:") == true || local.queueName.startsWith("Cydario Jam")) return@collect
                // Replacing the room queue needs host rights, or guest rights to add, remove and
                // control playback all at once.
                val mayReplace = jam.isHost ||
                    (room.permissions.guestsCanAdd &&
                        room.permissions.guestsCanRemove &&
                        room.permissions.guestsCanControlPlayback)
                if (!mayReplace) return@collect

                // Only items with a source id at the same index become seeds. Each keeps its index
                // so that the current item can be found among them.
                val seeds = local.queue.mapIndexedNotNull { index, item ->
                    val sourceId = local.queueSourceIds.getOrNull(index) ?: return@mapIndexedNotNull null
                    index to JamTrackSeed(sourceId, item.title, item.artist, item.album, item.artworkUri, item.durationMs)
                }
                if (seeds.isEmpty()) return@collect
                // Rotates the queue so the current item comes first. Example: seed indexes
                // [0,1,2,3] with currentIndex 2 give [2,3,0,1]. If the current item has no seed,
                // -1 is coerced to 0 and the order is unchanged.
                val startPosition = seeds.indexOfFirst { it.first == local.currentIndex }.coerceAtLeast(0)
                val ordered = seeds.drop(startPosition).map { it.second } + seeds.take(startPosition).map { it.second }
                // Combines source ids, queue name and current index, so re-emitting the same queue
                // at the same position does not trigger another replacement.
                val fingerprint = ordered.joinToString("|") { it.sourceId } +
                    "@" + local.queueName + ":" + local.currentIndex
                if (fingerprint == lastExternalQueueFingerprint) return@collect

                // Cancelling the previous job debounces emissions: only the last one within 180 ms
                // reaches the repository.
                externalQueueJob?.cancel()
                externalQueueJob = scope.launch {
                    // Debounce rapid queue changes before replacing the room queue.
                    delay(180)
                    val current = repository.state.value.room ?: return@launch
                    // Re-checked after the delay, because the room may have changed or another
                    // replacement may have started.
                    if (current.roomId != room.roomId || repository.isReplacingQueue()) return@launch
                    // Pauses publishing, so the polling loop does not push the outside item while
                    // the room queue is being replaced.
                    suppressPublishingUntilMs = System.currentTimeMillis() + 2_500
                    if (repository.replaceQueueFromPlayback(ordered)) {
                        lastExternalQueueFingerprint = fingerprint
                        externalTakeoverPositionMs = local.positionMs
                        externalTakeoverPlaying = local.isPlaying
                    }
                }
            }
        }
    }

    private fun activate(roomId: String) {
        val local = playback.state.value
        // Captured before forcing shuffle and repeat off, so deactivate can restore them.
        savedShuffle = local.shuffle
        savedRepeat = local.repeat
        activeRoomId = roomId
        // Resets sync markers so that the next snapshot rebuilds the queue and applies the room's
        // playback.
        syncedEntryIds = emptyList(); appliedPlaybackSequence = -1L
        pendingLocalEntryId = null; pendingLocalPositionMs = null; pendingLocalUntilMs = 0L
        JamSyncRuntime.active = true
        // rememberChoice = false applies these modes without recording them as the user's choice.
        playback.setShuffle(false, rememberChoice = false)
        playback.setRepeat(Player.REPEAT_MODE_OFF, rememberChoice = false)
    }

    private suspend fun synchronizeSnapshot(state: JamState, room: JamRoom) {
        if (repository.isReplacingQueue()) return
        // Re-forced on every snapshot, not only at activation, in case something turned them on
        // while the room was active.
        if (playback.state.value.shuffle) playback.setShuffle(false, rememberChoice = false)
        if (playback.state.value.repeat != Player.REPEAT_MODE_OFF) {
            playback.setRepeat(Player.REPEAT_MODE_OFF, rememberChoice = false)
        }
        // Taking the id consumes it, so the takeover branch below runs once per completed
        // replacement.
        val replacementEntryId = repository.takeCompletedReplacementEntryId()
        val now = System.currentTimeMillis()
        // The room confirmed the pending entry: clear it and lift suppression. Still inside the
        // grace window: skip this snapshot. Expired: drop the pending command and continue.
        pendingLocalEntryId?.let { pending ->
            if (room.playback.entryId == pending) {
                pendingLocalEntryId = null
                pendingLocalPositionMs = null
                suppressPublishingUntilMs = now
            } else if (now < pendingLocalUntilMs) {
                return
            }
            else {
                pendingLocalEntryId = null
                pendingLocalPositionMs = null
            }
        }
        val desired = localEntries(room)
        // An empty room queue stops and clears local playback, but only if a room queue had been
        // synced before.
        if (desired.isEmpty()) {
            if (syncedEntryIds.isNotEmpty()) playback.stopAndClearQueue()
            syncedEntryIds = emptyList()
            return
        }
        val local = playback.state.value
        val currentEntryId = local.currentMediaKey
            ?.takeIf { it.startsWith("jam:") }
            ?.removePrefix("jam:")
        // Finds the local entry by its jam: key first, then by song id, which covers an item
        // started outside the room queue.
        val localEntry = currentEntryId?.let { id -> desired.firstOrNull { it.entryId == id } }
            ?: local.onlineSongId?.let { sourceId -> desired.firstOrNull { it.sourceId == sourceId } }
        // A completed replacement wins. Otherwise a newer room sequence, or a local item missing
        // from the queue, selects the room's entry, falling back to the local entry and then the
        // first entry. Example: applied sequence 5 and room sequence 6 select the room's entry;
        // equal sequences keep the local one.
        val targetEntry = replacementEntryId?.let { id -> desired.firstOrNull { it.entryId == id } }
            ?: if (room.playback.sequence > appliedPlaybackSequence || localEntry == null) {
                room.playback.entryId
                    ?.let { entryId -> desired.firstOrNull { it.entryId == entryId } }
                    ?: localEntry
                    ?: desired.first()
            } else {
                localEntry
            }
        val targetIndex = desired.indexOfFirst { it.entryId == targetEntry.entryId }
        if (targetIndex < 0) return

        val desiredIds = desired.map { it.entryId }
        val currentMediaId = local.currentMediaKey
        val currentMatchesTarget = currentMediaId == "jam:${targetEntry.entryId}"
        // First sync, or a current item that is not the target, rebuilds the whole queue.
        // Otherwise the queue is edited in place, so the playing item is not restarted.
        if (desiredIds != syncedEntryIds) {
            if (syncedEntryIds.isEmpty() || !currentMatchesTarget) {
                rebuildQueue(room, desired, targetIndex)
            } else {
                reconcileQueueInPlace(desired)
            }
        }
        syncedEntryIds = desiredIds

        // Takeover completion: the replaced queue starts at the outside item, so seeking to the
        // captured position resumes it where it was. The update is sent as reliable.
        if (replacementEntryId != null) {
            val localPosition = externalTakeoverPositionMs?.coerceAtLeast(0) ?: 0L
            val localPlaying = externalTakeoverPlaying ?: true
            beginLocalCommand(targetEntry.entryId, localPosition)
            playback.seekTo(localPosition)
            playback.setPlaying(localPlaying)
            repository.updatePlayback(targetEntry.entryId, localPlaying, localPosition, reliable = true)
            externalTakeoverPositionMs = null
            externalTakeoverPlaying = null
            maybeLoadInheritedPage(state, room, targetEntry.entryId)
            return
        }

        val remote = room.playback
        // Nothing newer from the room; only the inherited-page check runs.
        if (remote.entryId == null || remote.sequence <= appliedPlaybackSequence) {
            maybeLoadInheritedPage(state, room, targetEntry.entryId)
            return
        }
        val refreshed = playback.state.value
        // The room's latest change came from this participant and the player already matches it,
        // so the sequence is recorded without seeking.
        if (remote.controllerParticipantId == state.session?.participantId &&
            refreshed.currentMediaKey == "jam:${remote.entryId}" &&
            refreshed.isPlaying == remote.playing
        ) {
            appliedPlaybackSequence = remote.sequence
            maybeLoadInheritedPage(state, room, targetEntry.entryId)
            return
        }

        val targetPosition = predictedRemotePosition(state, remote)
        // Suppresses publishing for 1.5 s, so the correction is not sent back to the room as a
        // local change.
        suppressPublishingUntilMs = System.currentTimeMillis() + 1_500
        if (refreshed.currentMediaKey != "jam:${targetEntry.entryId}") rebuildQueue(room, desired, targetIndex)
        applyRemoteClock(remote.playing, targetPosition, targetIndex)
        appliedPlaybackSequence = remote.sequence
        maybeLoadInheritedPage(state, room, targetEntry.entryId)
    }

    private fun reconcileQueueInPlace(desired: List<JamQueueEntry>) {
        // working tracks local queue indexes while editing. Removal runs back to front, so earlier
        // indexes stay valid. Example: working [a,b,c] and desired [c,a] remove b to give [a,c],
        // then move index 1 to 0 to give [c,a].
        val working = syncedEntryIds.toMutableList()
        val desiredSet = desired.asSequence().map { it.entryId }.toHashSet()
        for (index in working.indices.reversed()) {
            if (working[index] !in desiredSet) {
                playback.removeQueueIndexDirect(index)
                working.removeAt(index)
            }
        }
        desired.forEachIndexed { targetIndex, entry ->
            val currentIndex = working.indexOf(entry.entryId)
            when {
                currentIndex < 0 -> {
                    playback.insertQueueItem(targetIndex, entry.toPlayableItem())
                    working.add(targetIndex, entry.entryId)
                }
                currentIndex != targetIndex -> {
                    playback.moveQueueItemDirect(currentIndex, targetIndex)
                    // Mirrors the player's move, so later indexOf calls see the same order as the
                    // player.
                    working.add(targetIndex, working.removeAt(currentIndex))
                }
            }
        }
    }

    private suspend fun rebuildQueue(
        room: JamRoom,
        desired: List<JamQueueEntry>,
        targetIndex: Int
    ) {
        // Longer suppression than a plain seek, because playItems replaces the whole queue.
        suppressPublishingUntilMs = System.currentTimeMillis() + 1_800
        playback.setShuffle(false, rememberChoice = false)
        playback.playItems(
            desired.map { it.toPlayableItem() },
            targetIndex.coerceIn(desired.indices),
            "Cydario Jam · ${room.code}",
            PlaybackSourceMode.Online
        )
        // Suspends, so the caller's later reads of playback.state come at least 220 ms after
        // playItems.
        delay(220)
    }

    private fun predictedRemotePosition(state: JamState, remote: JamPlaybackState): Long {
        // Moves the room position forward by the time elapsed on the server's clock while playing.
        // Example: position 30000 with 2000 ms elapsed gives 32000. A paused room gives 30000, and
        // negative elapsed time counts as 0.
        val serverNow = System.currentTimeMillis() + state.clockOffsetMs
        return remote.positionMs + if (remote.playing) {
            (serverNow - remote.updatedAtMs).coerceAtLeast(0)
        } else {
            0L
        }
    }

    private fun applyRemoteClock(playing: Boolean, targetPosition: Long, targetIndex: Int) {
        val local = playback.state.value
        // A positive drift means the local player is behind the room.
        val drift = targetPosition - local.positionMs
        when {
            // Drift of 1200 ms or more seeks. Between 250 and 1199 ms while playing, speed is
            // adjusted instead. Smaller drift, or a paused room, resets speed to 1.
            abs(drift) >= HARD_SEEK_THRESHOLD_MS -> {
                correctionJob?.cancel()
                playback.setSpeed(1f)
                // By the entry's queue index: a seek within the current item is refused while a
                // freshly rebuilt item is still being prepared.
                playback.seekToPhysicalQueueIndex(targetIndex, targetPosition)
            }
            playing && abs(drift) >= SOFT_CORRECTION_THRESHOLD_MS -> correctDrift(drift)
            else -> {
                correctionJob?.cancel()
                if (abs(local.speed - 1f) > 0.001f) playback.setSpeed(1f)
            }
        }
        playback.setPlaying(playing)
    }

    private fun correctDrift(driftMs: Long) {
        correctionJob?.cancel()
        // Plays faster when behind and slower when ahead. Duration is 12 ms per ms of drift,
        // clamped to 1.2–4 s. Example: a 300 ms drift runs 3600 ms at 1.03 and gains about 108 ms;
        // an 800 ms drift is clamped to 4000 ms and gains about 120 ms.
        val speed = if (driftMs > 0) 1.03f else 0.97f
        val duration = (abs(driftMs) * 12).coerceIn(1_200, 4_000)
        playback.setSpeed(speed)
        // The reset job is cancelled by a new correction, a hard seek or deactivate, so an older
        // job cannot undo a newer speed.
        correctionJob = scope.launch {
            delay(duration)
            playback.setSpeed(1f)
        }
    }

    private fun publishLocalPlaybackIfNeeded() {
        val jam = repository.state.value
        val room = jam.room ?: return
        val sessionId = jam.session?.participantId ?: return
        if (jam.connection != JamConnectionState.Connected) return
        val now = System.currentTimeMillis()
        if (now < suppressPublishingUntilMs) return

        val local = playback.state.value
        // Publishes only for the online media source that room queue items use.
        if (local.mediaSource != MediaSource.Netease) return
        val localEntryId = local.currentMediaKey
            ?.takeIf { it.startsWith("jam:") }
            ?.removePrefix("jam:")
        // The entry to publish is resolved by jam: key, then by the room's current entry if the
        // song id matches, then by the first real entry with that song id. If none matches,
        // nothing is sent.
        val targetEntry = localEntryId
            ?.let { entryId -> room.queue.firstOrNull { it.entryId == entryId } }
            ?: room.playback.entryId
                ?.let { entryId -> room.queue.firstOrNull { it.entryId == entryId }?.takeIf { it.sourceId == local.onlineSongId } }
            ?: room.queue.firstOrNull {
                !it.entryId.startsWith("pending:") && it.sourceId == local.onlineSongId
            }
            ?: return

        val remote = room.playback
        // Another participant controls playback, so only the baselines are refreshed. Stale values
        // would otherwise look like a seek once control returns here.
        if (remote.controllerParticipantId != null && remote.controllerParticipantId != sessionId) {
            lastObservedPositionMs = local.positionMs
            lastPublishedMediaKey = local.currentMediaKey
            lastPublishedPlaying = local.isPlaying
            return
        }

        // Near the end of a track the room is asked to skip to the next entry. Example: duration
        // 200000 makes the window start at 199550. A failed request for the same entry may be
        // retried after 2 s.
        if (local.isPlaying &&
            local.durationMs > 0 &&
            local.positionMs >= (local.durationMs - END_ADVANCE_WINDOW_MS).coerceAtLeast(0) &&
            remote.entryId == targetEntry.entryId
        ) {
            val currentIndex = room.queue.indexOfFirst { it.entryId == targetEntry.entryId }
            val nextEntry = room.queue.getOrNull(currentIndex + 1)
            val retryAllowed = lastEndAdvanceEntryId != targetEntry.entryId ||
                now - lastEndAdvanceAtMs >= END_ADVANCE_RETRY_MS
            if (currentIndex >= 0 && nextEntry != null && retryAllowed) {
                // Marked as pending before the request, so the snapshot caused by the skip is not
                // overwritten. On failure, the pending state and suppression are cleared at once.
                beginLocalCommand(nextEntry.entryId, 0)
                if (repository.skipNext(targetEntry.entryId)) {
                    lastEndAdvanceEntryId = targetEntry.entryId
                    lastEndAdvanceAtMs = now
                } else {
                    pendingLocalEntryId = null
                    pendingLocalPositionMs = null
                    pendingLocalUntilMs = 0L
                    suppressPublishingUntilMs = now
                }
                lastObservedPositionMs = local.positionMs
                return
            }
        }

        val expectedRemote = predictedRemotePosition(jam, remote)
        // changed compares with the room, discontinuity with this device's own last publish and
        // poll. Normal play advances about 250 ms per poll, under the 1200 ms seek threshold. A
        // jump from 10000 to 60000 meets both conditions and is published.
        val changed = targetEntry.entryId != remote.entryId ||
            local.isPlaying != remote.playing ||
            abs(local.positionMs - expectedRemote) >= LOCAL_CONTROL_THRESHOLD_MS
        val periodicDue = (remote.controllerParticipantId == null || remote.controllerParticipantId == sessionId) &&
            now - lastPublishedAtMs >= CLOCK_PUBLISH_INTERVAL_MS
        val discontinuity = local.currentMediaKey != lastPublishedMediaKey ||
            local.isPlaying != lastPublishedPlaying ||
            abs(local.positionMs - lastObservedPositionMs) >= LOCAL_SEEK_DETECTION_MS
        if ((changed && discontinuity) || periodicDue) {
            val sent = repository.updatePlayback(
                entryId = targetEntry.entryId,
                playing = local.isPlaying,
                positionMs = local.positionMs
            )
            // Baselines move only on a successful send, so a failed send is retried on the next
            // poll.
            if (sent) {
                lastPublishedAtMs = now
                lastPublishedMediaKey = local.currentMediaKey
                lastPublishedPlaying = local.isPlaying
            }
        }
        lastObservedPositionMs = local.positionMs
    }

    // The host loads the next inherited page once the current entry is the last real one in the room queue.
    private fun maybeLoadInheritedPage(state: JamState, room: JamRoom, currentEntryId: String) {
        if (!state.isHost || !repository.hasInheritedQueueBacklog()) return
        val lastRealEntryId = room.queue.filterNot { it.entryId.startsWith("pending:") }.lastOrNull()?.entryId
        if (lastRealEntryId != currentEntryId) return
        val now = System.currentTimeMillis()
        if (now - lastInheritedLoadAtMs < 2_000) return
        lastInheritedLoadAtMs = now
        // Requests the next page of 100.
        repository.loadNextInheritedPage(100)
    }

    fun toggle() {
        val room = repository.state.value.room
        if (room == null) {
            playback.toggle()
            return
        }
        // With no resolvable entry the toggle does nothing, instead of toggling unsynced audio.
        val target = authoritativeEntry(room) ?: return
        val targetPlaying = !playback.state.value.isPlaying
        beginLocalCommand(target.entryId, playback.state.value.positionMs)
        playback.setPlaying(targetPlaying)
        // The position is read after setPlaying and sent with the new play state.
        repository.updatePlayback(target.entryId, targetPlaying, playback.state.value.positionMs, reliable = true)
    }

    fun selectEntry(entryId: String) {
        val room = repository.state.value.room ?: return
        // Counts only the entries of the local queue.
        val index = localEntries(room).indexOfFirst { it.entryId == entryId }
        if (index < 0) return
        beginLocalCommand(entryId, 0)
        // Relies on the local queue holding localEntries in the same order, which rebuildQueue and
        // reconcileQueueInPlace keep.
        playback.seekToPhysicalQueueIndex(index)
        playback.setPlaying(true)
        repository.updatePlayback(entryId, playing = true, positionMs = 0, reliable = true)
    }

    fun seekTo(positionMs: Long) {
        val room = repository.state.value.room
        if (room == null) {
            playback.seekTo(positionMs)
            return
        }
        val entry = authoritativeEntry(room) ?: run {
            playback.seekTo(positionMs)
            return
        }
        val target = positionMs.coerceAtLeast(0)
        beginLocalCommand(entry.entryId, target)
        playback.seekTo(target)
        repository.updatePlayback(entry.entryId, playback.state.value.isPlaying, target, reliable = true)
    }

    fun next() {
        val room = repository.state.value.room
        if (room == null) {
            playback.next()
            return
        }
        val queue = localEntries(room)
        val currentIndex = queue.indexOfFirst { it.entryId == authoritativeEntry(room)?.entryId }
        // If the current entry is not in the local queue, next starts from the first entry.
        queue.getOrNull((if (currentIndex >= 0) currentIndex + 1 else 0))?.let { selectEntry(it.entryId) }
    }

    fun previous() {
        val room = repository.state.value.room
        if (room == null) {
            playback.previous()
            return
        }
        val queue = localEntries(room)
        val currentIndex = queue.indexOfFirst { it.entryId == authoritativeEntry(room)?.entryId }
        // At the first entry, or with no current entry, this reselects the first entry, which
        // restarts it at 0.
        queue.getOrNull((currentIndex - 1).coerceAtLeast(0))?.let { selectEntry(it.entryId) }
    }

    /**
     * The room's entries that the local queue holds: only real Netease entries, since pending
     * entries have no playable item.
     */
    private fun localEntries(room: JamRoom) =
        room.queue.filter { it.source == "NETEASE" && !it.entryId.startsWith("pending:") }

    /**
     * Resolves the entry a command applies to: the locally playing jam: item, then the room's
     * current entry, then the first real entry. The search covers the whole room queue, not only
     * localEntries.
     */
    private fun authoritativeEntry(room: JamRoom): JamQueueEntry? {
        val currentId = playback.state.value.currentMediaKey
            ?.takeIf { it.startsWith("jam:") }
            ?.removePrefix("jam:")
        return currentId?.let { id -> room.queue.firstOrNull { it.entryId == id } }
            ?: room.playback.entryId?.let { id -> room.queue.firstOrNull { it.entryId == id } }
            ?: room.queue.firstOrNull { !it.entryId.startsWith("pending:") }
    }

    /**
     * The same deadline both pauses publishing and blocks snapshots, for up to 20 s or until the
     * room confirms the entry.
     */
    private fun beginLocalCommand(entryId: String, positionMs: Long) {
        pendingLocalEntryId = entryId
        pendingLocalPositionMs = positionMs
        pendingLocalUntilMs = System.currentTimeMillis() + LOCAL_COMMAND_GRACE_MS
        suppressPublishingUntilMs = pendingLocalUntilMs
    }

    fun deactivate() {
        // Returns early when already inactive, so the repeated calls on a null room do not reset
        // the player again.
        if (activeRoomId == null && !JamSyncRuntime.active) return
        activeRoomId = null
        syncedEntryIds = emptyList()
        appliedPlaybackSequence = -1L
        pendingLocalEntryId = null; pendingLocalPositionMs = null; pendingLocalUntilMs = 0L
        lastEndAdvanceEntryId = null; lastEndAdvanceAtMs = 0L
        externalQueueJob?.cancel(); externalQueueJob = null
        lastExternalQueueFingerprint = null
        externalTakeoverPositionMs = null; externalTakeoverPlaying = null
        correctionJob?.cancel(); correctionJob = null
        JamSyncRuntime.active = false
        // Clears any speed correction still in effect, since correctionJob was cancelled above.
        if (abs(playback.state.value.speed - 1f) > 0.001f) playback.setSpeed(1f)
        savedShuffle?.let { playback.setShuffle(it, rememberChoice = false) }
        savedShuffle = null
        savedRepeat?.let { playback.setRepeat(it, rememberChoice = false) }
        savedRepeat = null
    }

    private fun JamQueueEntry.toPlayableItem(): PlayableItem = PlayableItem(
        "jam:$entryId",
        MediaSource.Netease,
        sourceId,
        "cydario://netease/song/$sourceId",
        title,
        artist,
        album,
        "",
        "",
        durationMs,
        artworkUrl,
        null,
        "ONLINE"
    )

    companion object {
        // HARD_SEEK_THRESHOLD_MS equals LOCAL_SEEK_DETECTION_MS, so a jump large enough to count
        // as a local seek is also large enough to trigger a hard seek when the room applies it.
        private const val LOCAL_CONTROL_THRESHOLD_MS = 900L
        private const val LOCAL_SEEK_DETECTION_MS = 1_200L
        private const val CLOCK_PUBLISH_INTERVAL_MS = 1_000L
        private const val SOFT_CORRECTION_THRESHOLD_MS = 250L
        private const val HARD_SEEK_THRESHOLD_MS = 1_200L
        private const val END_ADVANCE_WINDOW_MS = 450L
        private const val END_ADVANCE_RETRY_MS = 2_000L
        private const val LOCAL_COMMAND_GRACE_MS = 20_000L
    }
}
