/*
 * Finds the audio quality the Netease repository grants for a song. It tries HiRes first and then
 * Standard, and returns null only when both fail.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.online.OnlineAudioQuality
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.ui.AppViewModel

internal suspend fun grantedQuality(vm: AppViewModel, songId: String): OnlineAudioQuality? {
    val top = vm.neteaseRepo.resolvePlayback(songId, OnlineAudioQuality.HiRes)
    // The quality is read from the result, not echoed from the request, so a HiRes request can
    // report a lower grant.
    when (top) {
        is OnlineResult.Success -> return top.value.quality
        is OnlineResult.Failure -> {}
    }
    // HiRes 解析失败时改用标准音质再解析一次
    return when (val fallback = vm.neteaseRepo.resolvePlayback(songId, OnlineAudioQuality.Standard)) {
        is OnlineResult.Success -> fallback.value.quality
        is OnlineResult.Failure -> null
    }
}
