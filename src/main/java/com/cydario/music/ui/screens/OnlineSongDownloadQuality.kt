/*
 * Probes playback resolution for a song to choose a download quality, returning the quality the
 * repository reports rather than the one requested.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.online.NeteaseSong
import com.cydario.music.data.online.OnlineAudioQuality
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.ui.AppViewModel

/**
 * 跑一次高品质解析拿到当前账号实际能拿到的最高音质，作为下载档位。
 * Hi-Res 失败时降到标准音质；两档都失败时返回 null。
 */
internal suspend fun grantedQuality(vm: AppViewModel, song: NeteaseSong): OnlineAudioQuality? {
    val repo = vm.neteaseRepo
    // Standard is requested only after HiRes fails, so a success takes one call and a double
    // failure takes two.
    return when (val hi = repo.resolvePlayback(song.id, OnlineAudioQuality.HiRes)) {
        is OnlineResult.Success -> hi.value.quality
        is OnlineResult.Failure -> when (val st = repo.resolvePlayback(song.id, OnlineAudioQuality.Standard)) {
            is OnlineResult.Success -> st.value.quality
            is OnlineResult.Failure -> null
        }
    }
}
