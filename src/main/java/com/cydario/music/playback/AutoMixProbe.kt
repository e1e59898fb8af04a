package com.cydario.music.playback

import android.os.SystemClock
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

// Plays the incoming deck silently for a short time so its features can be analysed and stored.
private suspend fun autoMixProbe(deck: ExoPlayer, main: ExoPlayer, service: PlaybackService, targetIndex: Int) {
    try {
        deck.volume = 0f
        deck.setPlaybackSpeed(main.playbackParameters.speed)
        deck.seekTo(0L)
        deck.play()
        val deadline = SystemClock.elapsedRealtime() + 5_500L
        // Polls every 32 ms until 5.5 s pass, the deck ends, or the prepared index changes.
        while (SystemClock.elapsedRealtime() < deadline && service.autoMixPreparedIndex == targetIndex && deck.playbackState != Player.STATE_ENDED) delay(32)
    } finally {
        deck.pause()
        // If the prepared index has changed, the analysis is not stored. Otherwise the deck is
        // rewound and re-prepared for its real start.
        if (service.autoMixPreparedIndex == targetIndex) {
            service.autoMixFeatureStore.write(deck.currentMediaItem, service.autoMixIncomingAnalyzer.analyze())
            deck.seekTo(0L)
            deck.prepare()
            service.autoMixProbeComplete = true
        }
    }
}
