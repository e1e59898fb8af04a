/*
 * Removes a local track from the local playlist whose id is the collection id parsed as a Long. On
 * success it adds the collection-track key to the removed set, and it reports either outcome with
 * a toast.
 */
package com.cydario.music.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.cydario.music.data.model.Track
import com.cydario.music.playback.PlaybackQueueCollection
import com.cydario.music.ui.AppViewModel

internal suspend fun removeTrackFromPlaylist(
    queueCollection: PlaybackQueueCollection,
    collectionTrackKey: String,
    context: Context,
    vm: AppViewModel,
    track: Track,
    removedCollectionTrackKeys: MutableState<Set<String>>
) {
    val playlistId = queueCollection.id.toLongOrNull()
    // A non-numeric collection id makes requireNotNull throw inside runCatching, so it ends in the
    // same failure toast as a repository error.
    val result = runCatching {
        val id = requireNotNull(playlistId)
        vm.repo.removeFromPlaylist(id, setOf(track.id))
    }
    if (result.isSuccess) {
        removedCollectionTrackKeys.value = removedCollectionTrackKeys.value + collectionTrackKey
        Toast.makeText(context, "已从「${queueCollection.name}」移出", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "移出播放列表失败", Toast.LENGTH_SHORT).show()
    }
}
