/*
 * Keeps the latest resolved quality per song id in a concurrent map and emits every publish on
 * updates. cached and invalidate ignore null ids.
 */
package com.cydario.music.playback

import com.cydario.music.data.online.OnlineAudioQuality
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Caches the resolved online quality per song and broadcasts each update. */
object OnlineQualityRuntime {
    private val cache = ConcurrentHashMap<String, OnlineAudioQuality>()
    /**
     * tryEmit never suspends. With 16 extra slots, a subscriber that falls further behind makes
     * tryEmit fail, and that update is lost while the cache still holds it.
     */
    private val mutableUpdates = MutableSharedFlow<ResolvedOnlineQuality>(extraBufferCapacity = 16)
    val updates: SharedFlow<ResolvedOnlineQuality> = mutableUpdates.asSharedFlow()

    fun publish(songId: String, quality: OnlineAudioQuality) {
        // Blank ids are neither cached nor emitted.
        if (songId.isBlank()) return
        cache[songId] = quality
        mutableUpdates.tryEmit(ResolvedOnlineQuality(songId, quality))
    }

    fun cached(songId: String?): OnlineAudioQuality? = songId?.let { cache[it] }

    fun invalidate(songId: String?) {
        if (!songId.isNullOrBlank()) cache.remove(songId)
    }
}
