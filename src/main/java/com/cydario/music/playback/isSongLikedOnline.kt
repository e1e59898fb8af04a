/*
 * Checks a song's online liked state, returning the repository's OnlineResult without handling
 * failures.
 */
package com.cydario.music.playback

import com.cydario.music.ServiceLocator
import com.cydario.music.data.online.OnlineResult

internal suspend fun isSongLikedOnline(songId: String): OnlineResult<Boolean> =
    ServiceLocator.neteaseRepository.isSongLiked(songId)
