/*
 * Stores a song's favorite flag through ServiceLocator's repository, keyed by id.
 */
package com.cydario.music.playback

import com.cydario.music.ServiceLocator

internal suspend fun setFavoriteFromCommand(id: Long, fav: Boolean) {
    ServiceLocator.repository.setFavorite(id, fav)
}
