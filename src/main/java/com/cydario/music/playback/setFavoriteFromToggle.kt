/*
 * Writes the toggled favorite value for a song id through ServiceLocator's repository.
 */
package com.cydario.music.playback

import com.cydario.music.ServiceLocator

internal suspend fun setFavoriteFromToggle(id: Long, next: Boolean) {
    ServiceLocator.repository.setFavorite(id, next)
}
