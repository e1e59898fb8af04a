/*
 * Deletes the track's external lyrics file through the view model and marks the deletion in shared
 * Compose state. It then shows a toast with the outcome on the main thread and finally clears the
 * delete-confirmation flag.
 */
package com.cydario.music.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteExternalLyrics(
    vm: AppViewModel,
    track: Track,
    context: Context,
    externalLyricsDeleted: MutableState<Boolean>,
    showDeleteLyricsConfirm: MutableState<Boolean>
) {
    val deleted = vm.deleteExternalLyricsFile(track)
    // externalLyricsDeleted is only ever set to true here, so a failed delete leaves any earlier
    // value in place.
    if (deleted) {
        externalLyricsDeleted.value = true
    }
    // The delete resumes on whatever thread the caller's scope gives; a toast needs the main one.
    withContext(Dispatchers.Main) {
    Toast.makeText(
        context,
        if (deleted) "歌词文件已删除" else "未找到可删除的外部歌词文件",
        Toast.LENGTH_SHORT
    ).show()
    }
    // Cleared on both outcomes, after the toast; if the delete call throws, this line is skipped
    // and the flag stays set.
    showDeleteLyricsConfirm.value = false
}
