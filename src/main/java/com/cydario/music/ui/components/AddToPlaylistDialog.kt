/*
 * Shows a dialog that adds one track either to an existing playlist or to a new one, with colours
 * taken from the track's artwork. Playlists come from the repository's observed flow. Tapping a
 * row or the create button sets the shared working flag and runs the repository call in a
 * coroutine. On success, finish shows a toast and closes the dialog. On failure, the error goes to
 * showPlaybackError and working is cleared so the user can retry. Cancellation is rethrown
 * instead.
 */
package com.cydario.music.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.automirrored.rounded.PlaylistPlay
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun AddToPlaylistDialog(vm: AppViewModel, track: Track, onDismiss: () -> Unit) {
    // The list starts as emptyList() until the flow first emits, so the empty-state message can
    // show briefly before real playlists arrive.
    val playlists by vm.repo.observePlaylists().collectAsStateWithLifecycle(emptyList())
    // This scope is tied to the dialog's composition, so leaving the screen cancels pending calls.
    // That is why CancellationException is rethrown rather than reported as an error.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val art = rememberAlbumArt(track)
    val dominant = rememberArtworkAccent(art)
    // Dialog surface is tinted from the artwork accent: light accents are lightened, dark ones darkened
    val panel = if (dominant.luminance() > 0.55f) {
        lerp(dominant, Color.White, 0.30f)
    } else {
        lerp(dominant, Color.Black, 0.34f)
    }
    // Pick dark or white content depending on how bright the panel ended up
    val contentColor = if (panel.luminance() > 0.48f) Color(0xFF101216) else Color.White
    // The 70% alpha variant is used for secondary text: the track title, the empty-state hint and
    // the unfocused field label.
    val mutedContent = contentColor.copy(alpha = 0.70f)
    var newName by remember { mutableStateOf("") }

    // This single flag guards every action. It blocks outside and back dismissal, the cancel
    // button, the text field, the create button and further row taps while a repository call is
    // running.
    var working by remember { mutableStateOf(false) }
    // Finish is reached only after a repository call succeeds. It clears the view model's
    // add-to-playlist state and also calls the caller's onDismiss. Working is left true because
    // the dialog is closing.
    fun finish(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        vm.dismissAddToPlaylist(); onDismiss()
    }
    AlertDialog(
        onDismissRequest = { if (!working) onDismiss() },
        icon = { Icon(Icons.AutoMirrored.Rounded.PlaylistAdd, null) },
        title = { Text("添加到播放列表") },
        text = {
            Column {
                Text(track.title, color = mutedContent, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                // This hint appears only when the observed list is empty. Otherwise the list is
                // capped at 260dp tall and scrolls beyond that.
                if (playlists.isEmpty()) Text("还没有播放列表，可在下方直接新建。", modifier = Modifier.padding(top = 12.dp), color = mutedContent)
                else LazyColumn(Modifier.fillMaxWidth().heightIn(max = 260.dp).padding(top = 10.dp)) {
                    // Keying rows by playlist id keeps each row's identity stable when the
                    // repository flow re-emits a reordered or changed list.
                    items(playlists, key = { it.id }) { playlist ->
                        Surface(onClick = { if (!working) { working = true; scope.launch { try { vm.repo.addTracksToPlaylist(playlist.id, listOf(track)); finish("已添加到「${playlist.name}」") } catch (error: Throwable) { if (error is CancellationException) throw error; vm.showPlaybackError(error); working = false } } } }, shape = RoundedCornerShape(22.dp), color = contentColor.copy(alpha = .07f)) {
                            Row(Modifier.padding(horizontal = 14.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.AutoMirrored.Rounded.PlaylistPlay, null, tint = contentColor.copy(alpha = .82f)); Text(playlist.name, modifier = Modifier.padding(start = 12.dp).weight(1f), color = contentColor.copy(alpha = .92f), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                        }
                    }
                }
                OutlinedTextField(value = newName, onValueChange = { newName = it }, label = { Text("新建播放列表") }, singleLine = true, enabled = !working, modifier = Modifier.fillMaxWidth().padding(top = 10.dp), colors = OutlinedTextFieldDefaults.colors(focusedTextColor = contentColor, unfocusedTextColor = contentColor, cursorColor = contentColor, focusedLabelColor = contentColor, unfocusedLabelColor = mutedContent, focusedBorderColor = contentColor.copy(alpha = .78f), unfocusedBorderColor = contentColor.copy(alpha = .36f)))
                // Blank names cannot be submitted because enabled requires isNotBlank, but newName
                // is passed untrimmed. The toast shows the value returned by createPlaylist rather
                // than newName.
                Button(onClick = { working = true; scope.launch { try { finish("已创建「${vm.repo.createPlaylist(newName, listOf(track))}」") } catch (error: Throwable) { if (error is CancellationException) throw error; vm.showPlaybackError(error); working = false } } }, enabled = newName.isNotBlank() && !working, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), colors = ButtonDefaults.buttonColors(containerColor = contentColor, contentColor = panel, disabledContainerColor = contentColor.copy(alpha = 0.20f), disabledContentColor = contentColor.copy(alpha = 0.45f))) { Text("新建并添加") }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, enabled = !working) { Text("取消", color = contentColor) } },
        containerColor = panel,
        iconContentColor = contentColor,
        titleContentColor = contentColor,
        textContentColor = contentColor,
    )
}
