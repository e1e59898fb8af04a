/*
 * A suspending callback, run with a coroutine scope, that deletes the playlist with the stored id
 * through the view model's repository.
 */
package com.cydario.music.ui.screens

import com.cydario.music.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope

internal class DeletePlaylistAction(
    private val vm: AppViewModel,
    private val id: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.repo.deletePlaylist(id)
    }
}
