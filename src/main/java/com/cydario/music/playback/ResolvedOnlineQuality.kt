package com.cydario.music.playback

import com.cydario.music.data.online.OnlineAudioQuality

/**
 * The quality an online track resolved to, tagged with the song it belongs to.
 */
data class ResolvedOnlineQuality(
    val songId: String,
    val quality: OnlineAudioQuality,
)
