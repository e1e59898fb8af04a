/*
 * Sends a toggled like to the online repository and, if that fails, writes the caller's previous
 * favorite value back into the current metadata.
 */
package com.cydario.music.playback

import com.cydario.music.ServiceLocator
import com.cydario.music.data.online.OnlineResult

internal suspend fun setSongLikedFromToggle(
    onlineSongId: String,
    next: Boolean,
    service: PlaybackService,
    current: Boolean
) {
    val result = ServiceLocator.neteaseRepository.setSongLiked(onlineSongId, next)
    // A successful result needs no follow-up, so only Failure restores the earlier flag.
    if (result is OnlineResult.Failure) {
        // Restore the previous favorite flag when the online update fails
        service.updateCurrentMetadata {
            it + ("favorite" to current) + ("cydario_metadata_only" to true)
        }
    }
}
