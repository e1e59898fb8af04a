/*
 * Wraps AppViewModel.previous as a () -> Unit callback, calling it once per invocation.
 */
package com.cydario.music.ui.screens

import com.cydario.music.ui.AppViewModel

private class PreviousTrackAlt(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.previous()
    }
}
