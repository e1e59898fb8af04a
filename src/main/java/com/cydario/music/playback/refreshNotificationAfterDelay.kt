package com.cydario.music.playback

import kotlinx.coroutines.delay

internal suspend fun refreshNotificationAfterDelay(service: PlaybackService, currentMediaId: String) {
    // Cancelling the calling coroutine during this wait skips the refresh entirely.
    delay(32L)
    // Only refresh if the same item is still playing after the delay
    if (service.player?.currentMediaItem?.mediaId == currentMediaId) {
        service.triggerNotificationUpdate()
    }
}
