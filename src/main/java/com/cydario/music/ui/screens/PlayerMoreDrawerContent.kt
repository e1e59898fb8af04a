/*
 * Builds the player's "more" bottom drawer and the dialogs its rows open. PlayerMoreDrawer reads
 * playback, Jam and online-lyrics state from the view model and turns them into flags and
 * callbacks. It passes these to a PlayerMoreDrawerContent, which it builds and invokes inside
 * PlayerDrawer. Most rows either run an action directly or set the local dialog key, then clear
 * the shared visible flag. The dialog key and the delete-lyrics flag live in PlayerMoreDrawer, so
 * the dialogs are composed outside the drawer's content lambda.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cydario.music.data.model.MediaSource
import com.cydario.music.data.model.Track
import com.cydario.music.playback.QueueCollectionType
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.components.OnlineAddToPlaylistDialog
import com.cydario.music.ui.components.OnlineSongDownload
import com.cydario.music.util.AudioTechnicalInfo
import com.cydario.music.util.Prefs
import com.cydario.music.util.probeAudioTechnicalInfo
import kotlinx.coroutines.launch

import java.util.Locale

/**
 * Holds everything the drawer body needs as plain values and callbacks, so it reads no view-model
 * state itself. A null callback or a false flag hides the matching row.
 */
internal class PlayerMoreDrawerContent(
    private val menuScrollState: ScrollState,
    private val onlineTrackActions: Boolean,
    private val onAddToPlaylist: () -> Unit,
    private val removeFromCollectionName: String?,
    private val onRemoveFromCollection: (() -> Unit)?,
    private val onAddToJam: (() -> Unit)?,
    private val jamAlreadyQueued: Boolean,
    private val downloadInProgress: Boolean,
    private val onDownload: () -> Unit,
    private val track: Track,
    private val technicalInfo: AudioTechnicalInfo?,
    private val onAudioInfo: () -> Unit,
    private val onlineProvider: String,
    private val onChangeOnlineLyrics: () -> Unit,
    private val lyricsOffsetMs: Int,
    private val onLyricsOffset: () -> Unit,
    private val onDeleteTranslation: () -> Unit,
    private val localTrackActions: Boolean,
    private val onDeleteLyricsFile: () -> Unit,
    private val onDeleteFile: () -> Unit,
    private val onSleepTimer: () -> Unit,
    private val visibleState: MutableState<Boolean>
) {
        /**
         * Draws a scrollable column of action rows. Each row runs its callback and then calls
         * close, so the drawer is hidden by every row except an ignored download tap.
         */
        @Composable
        operator fun invoke() {
            // The caller keeps menuScrollState, so the scroll position belongs to PlayerMoreDrawer
            // rather than to this object, which is rebuilt on each recomposition.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .verticalScroll(menuScrollState)
                    .padding(horizontal = 22.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A 999.dp corner radius is larger than half the 5.dp height, so the 44×5 bar gets
                // fully rounded ends.
                Box(
                    Modifier
                        .width(44.dp)
                        .height(5.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.White.copy(alpha = 0.34f))
                )
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The weight lets this column take the remaining width, so a long title is
                    // ellipsized on one line instead of pushing the done button off the row.
                    Column(Modifier.weight(1f)) {
                        Text(
                            "更多",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge
                        )
                        Text(
                            track.title,
                            color = Color.White.copy(alpha = 0.64f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // This button only closes the drawer and runs no action.
                    TextButton(onClick = { close(visibleState) }) { Text("完成") }
                }
                Spacer(Modifier.height(10.dp))
                // The description only changes with onlineTrackActions. The action itself is
                // chosen by the caller through onAddToPlaylist.
                DrawerActionRow(
                    "添加到播放列表",
                    if (onlineTrackActions) "选择网易云账号中可编辑的歌单" else "选择已有列表，或新建播放列表"
                ) {
                    onAddToPlaylist()
                    close(visibleState)
                }
            // Both the name and the callback must be present. PlayerMoreDrawer nulls the name once
            // this collection-and-track key is in its removed set, which hides the row again.
            if (removeFromCollectionName != null && onRemoveFromCollection != null) {
                Spacer(Modifier.height(6.dp))
                DrawerActionRow(
                    title = "移出当前播放列表",
                    description = "从「$removeFromCollectionName」中移除当前歌曲",
                    onClick = {
                        onRemoveFromCollection()
                        close(visibleState)
                    }
                )
            }
            // A null onAddToJam hides the row. jamAlreadyQueued only switches the title and
            // description, and the callback still runs if tapped.
            if (onAddToJam != null) {
                Spacer(Modifier.height(6.dp))
                DrawerActionRow(
                    title = if (jamAlreadyQueued) "已在 Jam 队列" else "加入 Jam 队列",
                    description = if (jamAlreadyQueued) {
                        "当前房间已经包含这首歌曲"
                    } else {
                        "添加到正在进行的 Cydario Jam"
                    },
                    onClick = {
                        onAddToJam()
                        close(visibleState)
                    }
                )
            }
            // Shown only for online tracks that have a song id. The title and description follow
            // downloadInProgress, which reads the shared downloading state.
            if (onlineTrackActions) {
                Spacer(Modifier.height(6.dp))
                DrawerActionRow(
                    title = if (downloadInProgress) "正在下载" else "下载到本地",
                    description = if (downloadInProgress) {
                        "下载完成后会通知"
                    } else {
                        "选择保存文件夹并下载当前实际音质"
                    },
                    onClick = {
                        // Taps are ignored while a download is already running
                        if (!downloadInProgress) {
                            onDownload()
                            close(visibleState)
                        }
                    }
                )
            }
            Spacer(Modifier.height(6.dp))
            // technicalInfo is null for online tracks and until the local probe finishes, so the
            // summary is computed from whatever is known at this composition.
            val audioInfo = audioInfoSummary(track, technicalInfo)
            DrawerActionRow("音频参数", audioInfo) {
                onAudioInfo()
                close(visibleState)
            }
            Spacer(Modifier.height(6.dp))
            // A blank provider name means no online lyrics source is set, so the generic search
            // text is shown instead of naming one.
            val lyricsSource = if (onlineProvider.isBlank()) {
                "联网搜索酷狗、网易云音乐、QQ 音乐、酷我音乐与 LRCLIB 的其他版本"
            } else {
                "当前来源：$onlineProvider · 可选择其他版本"
            }
            DrawerActionRow("更换在线歌词", lyricsSource) {
                onChangeOnlineLyrics()
                close(visibleState)
            }
            Spacer(Modifier.height(6.dp))
            // Example: -1500 ms gives -1.5, and "%+.1f" renders it as "-1.5". 500 ms gives "+0.5".
            // Locale.ROOT keeps a dot as the decimal separator whatever the device locale is.
            val offsetSeconds = lyricsOffsetMs / 1_000f
            val offsetDescription = when {
                lyricsOffsetMs == 0 -> "当前未偏移 · 可让歌词整体提前或延后"
                else -> "当前 ${String.format(Locale.ROOT, "%+.1f", offsetSeconds)} 秒 · 点击调整"
            }
            DrawerActionRow("歌词轴整体偏移", offsetDescription) {
                onLyricsOffset()
                close(visibleState)
            }
            Spacer(Modifier.height(6.dp))
            DrawerActionRow(
                title = "删除在线翻译",
                description = "清除当前歌曲已缓存的译文，可重新联网搜索",
                onClick = {
                    onDeleteTranslation()
                    close(visibleState)
                }
            )
            // Both file-deletion rows appear only for local tracks, since PlayerMoreDrawer passes
            // !online here.
            if (localTrackActions) {
                Spacer(Modifier.height(6.dp))
                DrawerActionRow("删除歌词文件", "删除歌曲同目录下匹配的 .lrc 或 .txt 文件") {
                    onDeleteLyricsFile()
                    close(visibleState)
                }
                Spacer(Modifier.height(6.dp))
                DrawerActionRow("删除歌曲文件", "从设备存储永久删除，将再次确认") {
                    onDeleteFile()
                    close(visibleState)
                }
            }
            Spacer(Modifier.height(6.dp))
            DrawerActionRow("睡眠定时", "自定义分钟数或在当前歌曲结束后停止") {
                onSleepTimer()
                close(visibleState)
            }
        }
    }

}

/**
 * The same MutableState is handed to PlayerDrawer as its visibility, so setting it to false from
 * any row is what closes the drawer.
 */
private fun close(visibleState: MutableState<Boolean>) {
    visibleState.value = false
}

/** One action of the more drawer: a title and what it does, the whole row tappable. */
@Composable
private fun DrawerActionRow(title: String, description: String, onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color.White.copy(alpha = 0.08f)) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(title, color = Color.White, fontWeight = FontWeight.SemiBold)
            Text(description, color = Color.White.copy(alpha = 0.62f), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The player's more drawer on [visible], with the dialogs its rows open (they outlive the drawer,
 * which closes on each tap). [onChangeOnlineLyrics] is the sheet's: it shows the lyrics' candidates.
 */
@Composable
fun PlayerMoreDrawer(vm: AppViewModel, accent: Color, visible: MutableState<Boolean>, onChangeOnlineLyrics: () -> Unit) {
    // The State object is kept, not only its delegated value, because the online-playlist removal
    // helper receives it.
    val stateHolder = vm.playback.state.collectAsStateWithLifecycle()
    val state by stateHolder
    // With no current track, the function returns before composing anything, so neither the drawer
    // nor any open dialog is shown.
    val track = state.currentTrack ?: return
    val jam by vm.jam.state.collectAsStateWithLifecycle()
    val lyrics by vm.onlineLyrics.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { Prefs.get(context) }
    // Tracks from the Netease source count as online. Every other source takes the local path: the
    // probe, file deletion and the local add-to-playlist action.
    val online = state.mediaSource == MediaSource.Netease
    val songId = state.onlineSongId
    // produceState restarts when track.id or online changes. Online tracks get null without
    // probing. Local tracks start as null and then hold the probe result.
    val technicalInfo by produceState<AudioTechnicalInfo?>(null, track.id, online) {
        value = if (online) null else probeAudioTechnicalInfo(context, track)
    }
    val collection = state.queueCollection
    // Example: a playlist of type NeteasePlaylist, id 42, and media key "k" gives
    // "NeteasePlaylist:42:k". With no collection it reads "null:null:k". The key ties a removal to
    // one track in one collection.
    val collectionTrackKey = "${collection?.type}:${collection?.id}:${state.currentMediaKey}"
    // This set is remembered without keys, so it survives track changes, which is why the key
    // includes the media key. It is passed to both removal helpers.
    val removedCollectionTrackKeys = remember { mutableStateOf(emptySet<String>()) }
    val lyricsOffsetMs by rememberLyricsOffsetMs(prefs, track.id)
    // This state is not keyed on the track. It is shared with OnlineSongDownload, and the drawer's
    // download row reads it.
    val downloading = remember { mutableStateOf(false) }
    val showDeleteLyricsConfirm = remember { mutableStateOf(false) }
    // Keyed on track.id, so the flag starts over as false whenever the current track changes.
    val externalLyricsDeleted = remember(track.id) { mutableStateOf(false) }
    // Which dialog a row opened: "add", "download", "info", "offset" or "sleep".
    var dialog by remember { mutableStateOf<String?>(null) }
    // The content lambda builds a fresh PlayerMoreDrawerContent and invokes it right away with the
    // trailing ().
    PlayerDrawer(visible, accent, remember { mutableStateOf(0f) }, null) {
        PlayerMoreDrawerContent(
            menuScrollState = rememberScrollState(),
            onlineTrackActions = online && songId != null,
            onAddToPlaylist = if (online) ({ dialog = "add" }) else AddToPlaylistAction(vm, track),
            removeFromCollectionName = collection?.name?.takeIf { collectionTrackKey !in removedCollectionTrackKeys.value },
            onRemoveFromCollection = collection?.let { c ->
                {
                    // The removal runs in the composition's coroutine scope. Netease playlists and
                    // the Netease liked list take the online path, and any other collection type
                    // takes the local one.
                    scope.launch {
                        if (c.type == QueueCollectionType.NeteasePlaylist || c.type == QueueCollectionType.NeteaseLiked) {
                            removeTrackFromNeteasePlaylist(c, vm, collectionTrackKey, context, stateHolder, removedCollectionTrackKeys)
                        } else {
                            removeTrackFromPlaylist(c, collectionTrackKey, context, vm, track, removedCollectionTrackKeys)
                        }
                    }
                }
            },
            // Only online songs go to a Jam room's queue.
            onAddToJam = if (jam.room != null && songId != null) ({ vm.addTrackToQueue(track) }) else null,
            jamAlreadyQueued = jam.room?.queue?.any { it.sourceId == songId } == true,
            downloadInProgress = downloading.value,
            onDownload = { dialog = "download" },
            track = track,
            technicalInfo = technicalInfo,
            onAudioInfo = { dialog = "info" },
            onlineProvider = lyrics.provider,
            onChangeOnlineLyrics = onChangeOnlineLyrics,
            lyricsOffsetMs = lyricsOffsetMs,
            onLyricsOffset = { dialog = "offset" },
            onDeleteTranslation = vm::deleteCurrentTranslation,
            localTrackActions = !online,
            onDeleteLyricsFile = { showDeleteLyricsConfirm.value = true },
            onDeleteFile = DeleteFileAction(vm, track),
            onSleepTimer = { dialog = "sleep" },
            visibleState = visible,
        )()
    }
    // Clearing the key removes whichever dialog is showing. Every dialog's dismiss and done
    // buttons use it.
    val dismiss = { dialog = null }
    // The "add" and "download" branches compose only when songId is non-null. Without a song id,
    // those keys show nothing.
    when (dialog) {
        "add" -> songId?.let { OnlineAddToPlaylistDialog(vm, it, track.title, accent, dismiss) }
        "download" -> songId?.let {
            // The downloading state is passed in, so the download composable can drive the drawer
            // row's in-progress text.
            OnlineSongDownload(vm, it, track.title, track.artist, track.album, track.artworkUri, accent, dismiss, downloading)
        }
        "info" -> AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = dismiss) { Text("完成") } },
            title = { Text("音频参数") },
            text = { Text(audioInfoSummary(track, technicalInfo)) },
        )
        // Steps of half a second; the lyrics read the offset per track from Prefs.
        "offset" -> AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = dismiss) { Text("完成") } },
            dismissButton = { TextButton(onClick = { Prefs.setLyricsOffsetMs(prefs, track.id, 0) }) { Text("归零") } },
            title = { Text("歌词轴整体偏移") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each button writes the offset as the lyricsOffsetMs read at this composition
                    // plus the step. For example, from 0, one "later" tap stores 500.
                    listOf(-500 to "提前 0.5 秒", 500 to "延后 0.5 秒").forEach { (step, label) ->
                        TextButton(onClick = { Prefs.setLyricsOffsetMs(prefs, track.id, lyricsOffsetMs + step) }) { Text(label) }
                    }
                    // Uses the same signed one-decimal format as the drawer row. For example, 1000
                    // ms shows "+1.0 秒".
                    Text(String.format(Locale.ROOT, "%+.1f 秒", lyricsOffsetMs / 1_000f))
                }
            },
        )
        "sleep" -> {
            // This state belongs to the "sleep" branch, so the typed minutes start empty each time
            // the dialog reopens.
            var minutes by remember { mutableStateOf("") }
            val sleep = { m: Int, endOfTrack: Boolean ->
                vm.playback.sleepTimer(m, endOfTrack)
                dismiss()
            }
            // The start button is enabled only for a positive number. Input keeps digits only,
            // capped at 4 (at most 9999), so toInt cannot fail here.
            AlertDialog(
                onDismissRequest = dismiss,
                confirmButton = { TextButton(onClick = { sleep(minutes.toInt(), false) }, enabled = (minutes.toIntOrNull() ?: 0) > 0) { Text("开始") } },
                dismissButton = { TextButton(onClick = { sleep(0, false) }) { Text("取消定时") } },
                title = { Text("睡眠定时") },
                text = {
                    Column {
                        // Pasted text is filtered too. For example, "12a3" becomes "123".
                        OutlinedTextField(
                            value = minutes,
                            onValueChange = { minutes = it.filter(Char::isDigit).take(4) },
                            label = { Text("分钟") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                        // Calls the same sleep helper with 0 minutes and endOfTrack true. The
                        // cancel button instead passes 0 and false.
                        Text(
                            "当前歌曲结束后停止",
                            Modifier.padding(top = 12.dp).clickable { sleep(0, true) },
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                },
            )
        }
    }
    // This confirmation uses its own flag, separate from dialog, and is opened by the
    // delete-lyrics-file row. The delete runs in a coroutine, and the helper receives both the
    // flag and externalLyricsDeleted.
    if (showDeleteLyricsConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteLyricsConfirm.value = false },
            confirmButton = {
                TextButton(onClick = { scope.launch { deleteExternalLyrics(vm, track, context, externalLyricsDeleted, showDeleteLyricsConfirm) } }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { showDeleteLyricsConfirm.value = false }) { Text("取消") } },
            title = { Text("删除歌词文件") },
            text = { Text("删除「${track.title}」同目录下匹配的歌词文件？") },
        )
    }
}
