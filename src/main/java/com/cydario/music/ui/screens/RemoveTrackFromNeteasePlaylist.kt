/*
 * Removes the currently playing online song from a Netease collection and records the removal
 * locally. The song id comes from the playback state, not from collectionTrackKey. Liked
 * collections are handled by unliking the song, and other collections by calling
 * updatePlaylistTracks with false.
 */
package com.cydario.music.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.playback.PlaybackQueueCollection
import com.cydario.music.playback.PlaybackUiState
import com.cydario.music.playback.QueueCollectionType
import com.cydario.music.ui.AppViewModel

internal suspend fun removeTrackFromNeteasePlaylist(
    queueCollection: PlaybackQueueCollection,
    vm: AppViewModel,
    collectionTrackKey: String,
    context: Context,
    state: State<PlaybackUiState>,
    removedCollectionTrackKeys: MutableState<Set<String>>
) {
    val onlineId = state.value.onlineSongId
    val result = when {
        // A missing or blank online id gives a null result, which skips every network call and
        // falls through to the failure toast.
        onlineId.isNullOrBlank() -> null
        queueCollection.type == QueueCollectionType.NeteaseLiked ->
            vm.neteaseRepo.setSongLiked(onlineId, false)
        else -> vm.neteaseRepo.updatePlaylistTracks(
            queueCollection.id,
            listOf(onlineId),
            false
        )
    }
    if (result is OnlineResult.Success) {
        // A new set is assigned rather than mutated, so the state change is observed; adding an
        // existing key leaves the set unchanged.
        removedCollectionTrackKeys.value = removedCollectionTrackKeys.value + collectionTrackKey
        Toast.makeText(context, "已从「${queueCollection.name}」移出并同步", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "移出失败，请稍后重试", Toast.LENGTH_SHORT).show()
    }
}
