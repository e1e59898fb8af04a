/*
 * Adapts AppViewModel.toggle into a () -> Unit callback held by reference.
 */
package com.cydario.music.ui.screens

import com.cydario.music.ui.AppViewModel

internal class TogglePlayback(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.toggle()
    }
}
