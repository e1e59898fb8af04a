/*
 * Wraps AppViewModel.toggle as a () -> Unit callback, calling it once per invocation.
 */
package com.cydario.music.ui.screens

import com.cydario.music.ui.AppViewModel

private class TogglePlaybackAlt(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.toggle()
    }
}
