package com.cydario.music.ui.screens

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.cydario.music.data.jam.JamQueueEntry
import com.cydario.music.data.jam.JamRoom
import com.cydario.music.data.jam.JamState
import com.cydario.music.data.online.NeteaseSong
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.components.playerArtworkPanelColor
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
fun CydarioJamSheet(vm: AppViewModel, accent: Color, onDismiss: () -> Unit) {
    val state by vm.jam.state.collectAsStateWithLifecycle()
    val account by vm.neteaseRepo.account.collectAsStateWithLifecycle()
    var serverUrl by rememberSaveable { mutableStateOf(vm.jam.baseUrl) }
    var nickname by rememberSaveable(account?.userId) { mutableStateOf(account?.nickname.orEmpty()) }
    var roomName by rememberSaveable { mutableStateOf("") }
    var invite by rememberSaveable { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = playerArtworkPanelColor(accent),
        contentColor = Color.White,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.92f).padding(horizontal = 16.dp)) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Groups, contentDescription = null, modifier = Modifier.size(22.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    "Cydario Jam",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                TextButton(onClick = onDismiss) {
                    JamCloseLabel()
                }
            }
            val room = state.room
            if (room == null) {
                JamLobby(
                    vm = vm,
                    state = state,
                    accountAvatarUrl = account?.avatarUrl,
                    serverUrl = serverUrl,
                    onServerUrlChange = { serverUrl = it },
                    nickname = nickname,
                    onNicknameChange = { nickname = it },
                    roomName = roomName,
                    onRoomNameChange = { roomName = it },
                    invite = invite,
                    onInviteChange = { invite = it },
                    onMessage = { message.value = it },
                )
            } else {
                JamActiveRoom(vm, state, room, accent)
            }
            (message.value ?: state.message)?.let {
                Text(
                    it,
                    color = Color(0xFFFFB4AB),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                )
            }
        }
    }
}

@Composable
private fun JamLobby(
    vm: AppViewModel,
    state: JamState,
    accountAvatarUrl: String?,
    serverUrl: String,
    onServerUrlChange: (String) -> Unit,
    nickname: String,
    onNicknameChange: (String) -> Unit,
    roomName: String,
    onRoomNameChange: (String) -> Unit,
    invite: String,
    onInviteChange: (String) -> Unit,
    onMessage: (String?) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val colors = jamFieldColors()
    LazyColumn(
        Modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        item {
            ServerUrlItem(serverUrl, onServerUrlChange, colors)
        }

        item {
            NicknameItem(nickname, onNicknameChange, colors, roomName, onRoomNameChange)
        }

        item {
            RoomCreateItem(state, serverUrl, scope, vm, nickname, accountAvatarUrl, roomName, onMessage)
        }

        item {
            InviteFieldItem(invite, onInviteChange, colors)
        }

        item {
            InviteJoinItem(invite, serverUrl, onServerUrlChange, scope, onMessage, vm, nickname, accountAvatarUrl)
        }
    }
}

@Composable
private fun JamActiveRoom(vm: AppViewModel, state: JamState, room: JamRoom, accent: Color) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    var searchQuery by rememberSaveable(room.roomId) { mutableStateOf("") }
    val searchResults = remember(room.roomId) { mutableStateOf<List<NeteaseSong>>(emptyList()) }
    val searching = remember(room.roomId) { mutableStateOf(false) }
    val displayedQueue = remember(room.roomId) { mutableStateOf(room.queue) }
    val draggingEntryId = remember(room.roomId) { mutableStateOf<String?>(null) }
    val draggingIndex = remember(room.roomId) { mutableIntStateOf(-1) }
    val dragStartIndex = remember(room.roomId) { mutableIntStateOf(-1) }
    val dragOffset = remember(room.roomId) { mutableFloatStateOf(0f) }
    val draggedItemHeight = remember(room.roomId) { mutableFloatStateOf(0f) }
    val dropSettlingEntryId = remember(room.roomId) { mutableStateOf<String?>(null) }
    val dropSettlingOffset = remember(room.roomId) { Animatable(0f) }
    val remoteQueue = rememberUpdatedState(room.queue)
    val userBrowsing = remember(room.roomId) { mutableStateOf(false) }
    val programmaticScroll = remember(room.roomId) { mutableStateOf(false) }
    val canAdd = state.isHost || room.permissions.guestsCanAdd
    val canRemove = state.isHost || room.permissions.guestsCanRemove
    val canReorder = state.isHost || room.permissions.guestsCanReorder
    val canControl = state.isHost || room.permissions.guestsCanControlPlayback

    LaunchedEffect(
        room.queue,
    ) {
        displayedQueue.value = reconcileJamQueueWhileDragging(
            displayedQueue.value,
            room.queue,
            draggingEntryId.value,
        )
    }
    // Rows above the queue entries: the search title and results when present, plus the queue title.
    val listPrefix = (if (searchResults.value.isNotEmpty()) searchResults.value.size + 1 else 0) + 1
    LaunchedEffect(room.playback.entryId, displayedQueue.value.map { it.entryId }, searchResults.value.size) {
        if (draggingEntryId.value == null && !userBrowsing.value) {
            locateCurrent(listState, listPrefix, displayedQueue, room, programmaticScroll, animated = true)
        }
    }
    LaunchedEffect(listState, draggingEntryId.value) {
        snapshotFlow { listState.isScrollInProgress }.collectLatest { inProgress ->
            onScrollStateChanged(
                inProgress,
                listState,
                programmaticScroll,
                draggingEntryId,
                userBrowsing,
                listPrefix,
                displayedQueue,
                room,
            )
        }
    }

    val jam = vm.jam
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(room.name + "" + room.queue.size + "", fontWeight = FontWeight.Bold)
                Text(
                    room.participants.count { it.online }.coerceAtLeast(1).toString() +
                        "" + state.roundTripMs + "",
                    color = Color.White.copy(alpha = 0.66f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            room.participants.filter { it.online }.take(3).forEach { participant ->
                participant.avatarUrl?.let { avatar ->
                    AsyncImage(
                        model = avatar,
                        contentDescription = participant.displayName,
                        modifier = Modifier
                            .size(26.dp)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            OutlinedButton(
                onClick = { clipboard.setText(AnnotatedString(jamInvite(vm.jam.baseUrl, room.code))) },
                modifier = Modifier.height(36.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) {
                JamCopyInviteLabel()
            }
            OutlinedButton(
                onClick = { jam.leave() },
                modifier = Modifier.height(36.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) {
                JamLeaveLabel()
            }
        }
        Spacer(Modifier.height(7.dp))
        OutlinedTextField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            modifier = Modifier.fillMaxWidth(),
            label = {
                JamSearchPlaceholder()
            },
            trailingIcon = {
                if (searching.value) {
                    CircularProgressIndicator(
                        Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = Color.White,
                    )
                } else if (searchResults.value.isNotEmpty()) {
                    IconButton(
                        onClick = {
                            searchQuery = ""
                            searchResults.value = emptyList()
                        },
                    ) {
                        JamClearSearchIcon()
                    }
                } else {
                    IconButton(
                        onClick = {
                            if (searchQuery.isBlank()) return@IconButton
                            searching.value = true
                            scope.launch {
                                searchJamSongs(vm, searchQuery, searchResults, searching)
                            }
                        },
                    ) {
                        JamSearchIcon()
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            colors = jamFieldColors(),
        )
        Spacer(Modifier.height(7.dp))
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            state = listState,
            contentPadding = PaddingValues(bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            userScrollEnabled = draggingEntryId.value == null,
        ) {
            if (searchResults.value.isNotEmpty()) {
                item(key = "search-title") {
                    JamSearchTitle()
                }
                items(searchResults.value, key = { "search:${it.id}" }) { song ->
                    SearchResultItem(song, canAdd, state, vm)
                }
            }
            item(key = "queue-title") {
                QueueTitleItem(displayedQueue)
            }
            if (displayedQueue.value.isEmpty()) {
                item(key = "empty") { JamEmptyQueue() }
            }
            itemsIndexed(displayedQueue.value, key = { _, entry -> entry.entryId }) { index, entry ->
                QueueEntryItem(index, entry, displayedQueue.value, room, accent, canControl, canRemove, canReorder, vm, scope, dropSettlingOffset, dropSettlingEntryId, draggingEntryId, draggingIndex, dragStartIndex, dragOffset, draggedItemHeight, listState, density, remoteQueue, displayedQueue)
            }
        }
    }
}

private suspend fun locateCurrent(
    listState: LazyListState,
    listPrefix: Int,
    displayedQueue: MutableState<List<JamQueueEntry>>,
    room: JamRoom,
    programmaticScroll: MutableState<Boolean>,
    animated: Boolean,
) {
    val queueIndex = displayedQueue.value.indexOfFirst { it.entryId == room.playback.entryId }
    if (queueIndex < 0) return
    programmaticScroll.value = true
    if (animated) listState.animateScrollToItem(listPrefix + queueIndex)
    else listState.scrollToItem(listPrefix + queueIndex)
    programmaticScroll.value = false
}

private fun reconcileJamQueueWhileDragging(
    displayed: List<JamQueueEntry>,
    remote: List<JamQueueEntry>,
    draggingEntryId: String?,
): List<JamQueueEntry> {
    if (draggingEntryId == null) return remote
    val remoteById = remote.associateBy { it.entryId }
    val next = displayed.mapNotNull { entry -> remoteById[entry.entryId] }.toMutableList()
    remote.forEachIndexed { index, entry ->
        if (next.none { it.entryId == entry.entryId }) {
            // Insert a remote entry missing from the displayed list right after its nearest
            // preceding remote entry that is already shown.
            val previous = remote.take(index).lastOrNull { item ->
                next.any { it.entryId == item.entryId }
            }
            val previousIndex = previous?.let { item ->
                next.indexOfFirst { it.entryId == item.entryId } + 1
            } ?: index.coerceAtMost(next.size)
            next.add(previousIndex.coerceIn(0, next.size), entry)
        }
    }
    return next
}

@Composable
private fun jamFieldColors() =
    OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        cursorColor = Color.White,
        focusedBorderColor = Color.White.copy(alpha = 0.85f),
        unfocusedBorderColor = Color.White.copy(alpha = 0.35f),
        focusedLabelColor = Color.White,
        unfocusedLabelColor = Color.White.copy(alpha = 0.7f),
        focusedPlaceholderColor = Color.White.copy(alpha = 0.48f),
        unfocusedPlaceholderColor = Color.White.copy(alpha = 0.48f),
    )

private fun jamInvite(serverUrl: String, code: String): String = "cydario-jam://join" +
    "?server=" + URLEncoder.encode(serverUrl, StandardCharsets.UTF_8.name()) +
    "&code=" + URLEncoder.encode(code, StandardCharsets.UTF_8.name())

internal fun parseJamInvite(raw: String, fallbackServer: String): Pair<String, String> {
    val input = raw.trim()
    if (input.isBlank()) return fallbackServer.trimEnd(*charArrayOf()) to ""
    return runCatching {
        val uri = Uri.parse(input)
        val server = uri.getQueryParameter("server")
            ?.let { URLDecoder.decode(it, StandardCharsets.UTF_8.name()) }
            ?.takeIf(String::isNotBlank)
            ?: fallbackServer
        val code = uri.getQueryParameter("code")
            ?: Regex("""""").find(input)?.groupValues?.get(1)
            ?: if (!input.contains("://")) input else ""
        server.trim().trimEnd(*charArrayOf()) to code.trim().uppercase(Locale.ROOT)
    }.getOrElse {
        fallbackServer.trimEnd(*charArrayOf()) to input.uppercase(Locale.ROOT)
    }
}
