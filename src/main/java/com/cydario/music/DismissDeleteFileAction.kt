package com.cydario.music

/**
 * Usable wherever a plain () -> Unit callback is expected.
 */
internal class DismissDeleteFileAction(
    private val vm: com.cydario.music.ui.AppViewModel
) : () -> Unit {
    override fun invoke() {
        vm.dismissDeleteFile()
    }
}
