package com.cydario.music.data.scanner

/** 音频的比特率 / 采样率, 未知时为 null。 */
internal data class MediaFacts(val bitrate: Int? = null, val sampleRate: Int? = null)
