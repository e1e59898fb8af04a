/*
 * Wraps AppViewModel.next as a () -> Unit callback, calling it once per invocation.
 */
package com.cydario.music.ui.screens

import com.cydario.music.ui.AppViewModel

private class NextTrackAlt(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.next()
    }
}
