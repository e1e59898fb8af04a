package com.cydario.music.playback

import com.cydario.music.ServiceLocator
import com.cydario.music.data.online.OnlineResult

/**
 * Any result other than Failure leaves metadata untouched; on Failure, favorite becomes !fav, the
 * opposite of the request.
 */
internal suspend fun setSongLikedFromCommand(onlineSongId: String, fav: Boolean, service: PlaybackService) {
    val result = ServiceLocator.neteaseRepository.setSongLiked(onlineSongId, fav)
    if (result is OnlineResult.Failure) {
        // Roll back the favorite flag shown in the metadata when the online update fails
        service.updateCurrentMetadata { it + ("favorite" to !fav) + ("cydario_metadata_only" to true) }
    }
}
