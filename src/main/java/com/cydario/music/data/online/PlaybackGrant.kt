package com.cydario.music.data.online

/** 可播放地址及其过期时间、请求头、音质与 MIME 类型。 */
data class PlaybackGrant(
    val url: String,
    val expiresAtMs: Long,
    val requestHeaders: Map<String, String> = emptyMap(),
    val quality: OnlineAudioQuality,
    val mimeType: String? = null,
)
