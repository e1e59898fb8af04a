/*
 * Forwards the ms value unchanged to AppViewModel.seekTo as a (Long) -> Unit callback.
 */
package com.cydario.music.ui.screens

import com.cydario.music.ui.AppViewModel

internal class SeekToPlayer(
    private val vm: AppViewModel,
) : (Long) -> Unit {
    override fun invoke(ms: Long) {
        vm.seekTo(ms)
    }
}
