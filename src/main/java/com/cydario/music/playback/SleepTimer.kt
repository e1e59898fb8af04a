package com.cydario.music.playback

import kotlinx.coroutines.delay

private suspend fun sleepTimer(minutes: Int, service: PlaybackService) {
    // For example, 30 minutes waits 1,800,000 ms, and zero pauses at once.
    delay(minutes * 60_000L)
    service.player?.pause()
    service.sleepAtEndOfTrack = false
}
