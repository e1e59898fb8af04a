/*
 * Fetches a song's lyrics through the online repository from ServiceLocator, returning its
 * OnlineResult unchanged.
 */
package com.cydario.music.playback

import com.cydario.music.ServiceLocator
import com.cydario.music.data.online.OnlineLyrics
import com.cydario.music.data.online.OnlineResult

internal suspend fun fetchOnlineLyrics(songId: String): OnlineResult<OnlineLyrics> =
    ServiceLocator.neteaseRepository.lyrics(songId)
