/*
 * Two composables offer a quality choice before an online song is saved. OnlineSongDownload asks
 * grantedQuality for the song's top quality once per songId. It turns the answer into an
 * availability map and passes that, with the current selection, to OnlineDownloadQualityDialog.
 * The dialog reports row picks back through onSelect. Confirming opens the system folder-tree
 * picker, and the chosen tree goes to the view model's downloadOnlineTrack, whose result is shown
 * as a toast.
 */
package com.cydario.music.ui.components

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cydario.music.data.online.OnlineAudioQuality
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.screens.grantedQuality

@Composable
fun OnlineDownloadQualityDialog(
    selected: OnlineAudioQuality,
    accent: Color,
    availability: Map<OnlineAudioQuality, Boolean>,
    detectionFailed: Boolean = false,
    onSelect: (OnlineAudioQuality) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm button is enabled only when the selected quality maps to true. While the map is
    // empty (still detecting) or all false (detection failed), it stays disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                enabled = availability[selected] == true
            ) {
                Text("选择文件夹")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        title = { Text("选择下载音质") },
        text = {
            Column {
                // Every quality entry gets a row in declaration order, even those the account
                // cannot use, so the list is always complete.
                OnlineAudioQuality.entries.forEach { quality ->
                    val status = availability[quality]
                    // A missing key (null) counts as unsupported, so rows cannot be picked until
                    // detection finishes.
                    val supported = status == true
                    val foreground = Color.White.copy(alpha = if (supported) 1f else 0.28f)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .clickable(enabled = supported) { onSelect(quality) }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The radio's own onClick re-checks supported, so a disabled row can never
                        // change the selection from either click target.
                        RadioButton(
                            selected = selected == quality,
                            onClick = { if (supported) onSelect(quality) },
                            enabled = supported,
                            colors = RadioButtonDefaults.colors(
                                selectedColor = Color.White,
                                unselectedColor = Color.White.copy(alpha = 0.62f)
                            )
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            // The order of the cases matters: a failed detection labels every row
                            // the same way even though its map entries are false. A null status
                            // means detection is still pending. Only an explicit false marks a
                            // genuinely unsupported quality.
                            val title = when {
                                detectionFailed -> "${quality.label}（检测失败）"
                                status == null -> "${quality.label}（检测中）"
                                !status -> "${quality.label}（不支持）"
                                else -> quality.label
                            }
                            Text(
                                text = title,
                                color = foreground,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                text = quality.description,
                                style = MaterialTheme.typography.bodySmall,
                                color = Color.White.copy(alpha = if (supported) 0.68f else 0.28f)
                            )
                        }
                    }
                }
                // The footer switches to a retry hint only when detection failed. Otherwise it
                // explains that the folder is picked after the quality.
                Text(
                    text = when {
                        detectionFailed -> "音质检测失败，请关闭后重试。"
                        else -> "选择后再指定保存文件夹；当前歌曲或账号不支持的音质不可选择。"
                    },
                    color = Color.White.copy(alpha = 0.52f),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
        },
        containerColor = playerArtworkPanelColor(accent),
        iconContentColor = Color.White,
        titleContentColor = Color.White,
        textContentColor = Color.White
    )
}

/**
 * Download of one online song: the highest quality the account is granted marks which rows can be
 * chosen, then a folder tree is picked and the view model writes the file there. [downloading] is
 * true from the folder pick until the download reports back.
 */
@Composable
fun OnlineSongDownload(
    vm: AppViewModel,
    songId: String,
    title: String,
    artist: String,
    album: String,
    artworkUrl: String?,
    accent: Color,
    onDone: () -> Unit,
    downloading: MutableState<Boolean>? = null,
) {
    val context = LocalContext.current
    // Null while detecting; qualities up to the granted one are offered.
    var granted by remember(songId) { mutableStateOf<OnlineAudioQuality?>(null) }
    // Both flags are keyed on songId, so opening the dialog for another song resets them to the
    // detecting state.
    var detectionFailed by remember(songId) { mutableStateOf(false) }
    var selected by remember(songId) { mutableStateOf(OnlineAudioQuality.ExHigh) }
    // Detection reruns whenever songId changes and is cancelled if the dialog leaves composition.
    LaunchedEffect(songId) {
        val quality = grantedQuality(vm, songId)
        // On success the selection jumps to the granted quality, so confirm is usable at once. On
        // null, granted stays null and only the failure flag flips.
        if (quality == null) detectionFailed = true else { granted = quality; selected = quality }
    }
    // A null tree means the user backed out of the picker. No download starts, but onDone still
    // runs, so the dialog closes either way.
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree != null) {
            downloading?.value = true
            // The selected quality is read when the folder comes back, so it is the last row the
            // user picked.
            vm.downloadOnlineTrack(songId, title, artist, album, artworkUrl, selected, tree) { result ->
                downloading?.value = false
                // A success shows its value after a prefix. A failure shows the exception message,
                // or a fixed fallback when the message is null.
                Toast.makeText(context, result.fold({ "已下载 · $it" }, { it.message ?: "下载失败" }), Toast.LENGTH_SHORT).show()
            }
        }
        onDone()
    }
    // The `<=` uses enum ordinal order. If granted is the second entry, the first two entries map
    // to true and the rest to false.
    val availability = granted?.let { top -> OnlineAudioQuality.entries.associateWith { it <= top } }
        ?: if (detectionFailed) OnlineAudioQuality.entries.associateWith { false } else emptyMap()
    // onConfirm launches the picker with no starting location. Dismissing calls onDone directly
    // without downloading.
    OnlineDownloadQualityDialog(
        selected = selected,
        accent = accent,
        availability = availability,
        detectionFailed = detectionFailed,
        onSelect = { selected = it },
        onConfirm = { pickFolder.launch(null) },
        onDismiss = onDone,
    )
}
