/*
 * Saves a song's rating through ServiceLocator's repository, passing the value on unchanged.
 */
package com.cydario.music.playback

import com.cydario.music.ServiceLocator

internal suspend fun setRatingFromCommand(id: Long, rating: Int) {
    ServiceLocator.repository.setRating(id, rating)
}
