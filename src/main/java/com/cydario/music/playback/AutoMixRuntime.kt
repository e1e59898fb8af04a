/*
 * Keeps process-wide auto-mix state: a StateFlow of visual progress set by begin, updateProgress
 * and end, and a handoff cursor that steadies the playback position after a track switch. After
 * recordHandoff, protectPosition returns a position advanced by elapsed real time until the
 * player's own report comes within one second of it. The cursor is also dropped by clearHandoff,
 * or when another track reports after the target was seen.
 */
package com.cydario.music.playback

import android.os.SystemClock
import androidx.media3.common.MediaItem
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AutoMixRuntime {
    private val mutableState = MutableStateFlow(AutoMixVisualState())
    val state: StateFlow<AutoMixVisualState> = mutableState.asStateFlow()
    /**
     * Volatile because clearHandoff writes without the lock.
     */
    @Volatile private var handoffCursor: HandoffCursor? = null

    fun begin(item: MediaItem) {
        mutableState.value =
            AutoMixVisualState(
                active = true,
                progress = 0f,
                incomingArtworkUri = item.mediaMetadata.artworkUri?.toString(),
                incomingTitle = item.mediaMetadata.title?.toString(),
                incomingArtist = item.mediaMetadata.artist?.toString()
            )
    }

    fun updateProgress(progress: Float) {
        val current = mutableState.value
        // Ignored when inactive, so late updates cannot reactivate the visuals; values are
        // clamped, e.g. 1.3 becomes 1.
        if (current.active) mutableState.value = current.copy(progress = progress.coerceIn(0f, 1f))
    }

    /** 记录自动混音的接管点，供 [protectPosition] 在新曲目上报进度时使用。 */
    @Synchronized
    fun recordHandoff(item: MediaItem, positionMs: Long) {
        val nowMs = SystemClock.elapsedRealtime()
        handoffCursor =
            HandoffCursor(
                mediaId = item.mediaId,
                protectedPositionMs = positionMs.coerceAtLeast(0L),
                lastUpdateAtMs = nowMs,
                targetSeen = false
            )
    }

    /**
     * 上报进度与接管点推算的位置相差超过 1 秒时返回推算位置；二者接近后解除保护，返回上报进度。
     */
    @Synchronized
    fun protectPosition(mediaId: String?, reportedPositionMs: Long, advancing: Boolean): Long {
        val cursor = handoffCursor ?: return reportedPositionMs.coerceAtLeast(0L)
        // Until the target has reported once, reports from other media leave the cursor in place.
        if (mediaId != cursor.mediaId) {
            if (cursor.targetSeen) {
                handoffCursor = null
            }
            return reportedPositionMs.coerceAtLeast(0L)
        }
        cursor.targetSeen = true
        val nowMs = SystemClock.elapsedRealtime()
        if (advancing) {
            // Extrapolates the position from wall time, e.g. 30000 ms plus 500 ms since the last
            // call gives 30500.
            cursor.protectedPositionMs +=
                (nowMs - cursor.lastUpdateAtMs).coerceAtLeast(0L)
        }
        cursor.lastUpdateAtMs = nowMs
        // A report of 30800 against 30500 is within 1000 ms, so protection ends and the report is
        // used.
        if (abs(reportedPositionMs - cursor.protectedPositionMs) <= 1_000L) {
            handoffCursor = null
            return reportedPositionMs.coerceAtLeast(0L)
        }
        return cursor.protectedPositionMs
    }

    fun clearHandoff() {
        handoffCursor = null
    }

    fun end() {
        mutableState.value = AutoMixVisualState()
    }

    private data class HandoffCursor(
        val mediaId: String,
        var protectedPositionMs: Long,
        var lastUpdateAtMs: Long,
        var targetSeen: Boolean
    )
}
