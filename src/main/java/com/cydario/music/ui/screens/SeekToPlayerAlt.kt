/*
 * Passes each ms value straight to AppViewModel.seekTo, serving as a (Long) -> Unit callback.
 */
package com.cydario.music.ui.screens

import com.cydario.music.ui.AppViewModel

private class SeekToPlayerAlt(
    private val vm: AppViewModel,
) : (Long) -> Unit {
    override fun invoke(ms: Long) {
        vm.seekTo(ms)
    }
}
