/*
 * A (Long) -> Unit callback that hands the ms value, unchanged, to AppViewModel.seekTo.
 */
package com.cydario.music.ui.screens

import com.cydario.music.ui.AppViewModel

private class SeekToPlayerAltTwo(
    private val vm: AppViewModel,
) : (Long) -> Unit {
    override fun invoke(ms: Long) {
        vm.seekTo(ms)
    }
}
