/*
 * Holds one process-wide StateFlow of backend info, starting from the defaults; publish replaces
 * the whole value, so observers only ever see the latest snapshot.
 */
package com.cydario.music.playback

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 发布当前实际使用的音频输出后端信息。
 */
internal object AudioOutputRuntime {
    private val mutableInfo = MutableStateFlow(AudioOutputRuntimeInfo())
    val info: StateFlow<AudioOutputRuntimeInfo> = mutableInfo.asStateFlow()

    internal fun publish(value: AudioOutputRuntimeInfo) {
        mutableInfo.value = value
    }
}
