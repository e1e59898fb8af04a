/*
 * Draws the bottom sheet for a shared listening room: a lobby to create or join a room, and a room
 * view with song search and a shared queue. CydarioJamSheet collects the jam state and the
 * signed-in account from the view model and shows the lobby while state.room is null, otherwise
 * the room view; errors from either feed one message line at the bottom. The lobby's field values
 * are hoisted into the sheet, and lobby actions call vm.jam.createRoom or joinRoom. The room view
 * keeps a local displayedQueue that drag gestures reorder, and reconciles it with each new remote
 * queue. Flags for user browsing and programmatic scrolling keep the list scrolled to the playing
 * entry without fighting the user's own scrolling.
 */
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
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.zIndex
import com.cydario.music.data.jam.JamConnectionState
import com.cydario.music.data.jam.JamPermissions
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import com.cydario.music.data.online.OnlineResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

@Composable
fun CydarioJamSheet(vm: AppViewModel, accent: Color, onDismiss: () -> Unit) {
    // Collected with the lifecycle, so each new JamState recomposes the sheet, and its room field
    // alone picks the lobby or the room view.
    val state by vm.jam.state.collectAsStateWithLifecycle()
    val account by vm.neteaseRepo.account.collectAsStateWithLifecycle()
    // Seeded from vm.jam.baseUrl only on first composition; after that the typed value, kept by
    // rememberSaveable across recreation, wins even if baseUrl changes.
    var serverUrl by rememberSaveable { mutableStateOf(vm.jam.baseUrl) }
    // Keyed on the account's userId, so signing in as another account resets the field to that
    // account's nickname; with no account it starts empty.
    var nickname by rememberSaveable(account?.userId) { mutableStateOf(account?.nickname.orEmpty()) }
    var roomName by rememberSaveable { mutableStateOf("") }
    var invite by rememberSaveable { mutableStateOf("") }
    // Local error text from the lobby. It is plain remember, not saved, and when set it hides
    // state.message in the line at the bottom.
    val message = remember { mutableStateOf<String?>(null) }
    // skipPartiallyExpanded makes the sheet open straight to full height rather than stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = playerArtworkPanelColor(accent),
        contentColor = Color.White,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // Capping the column at 92% of the sheet's height gives the weighted Box below a bounded
        // height, so the lobby list and room list can scroll inside it.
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
            // A null room means the user is not in a room; this one value switches the whole body
            // between the lobby and the room view.
            val room = state.room
            // The lobby or room takes the height left after the message below it.
            Box(Modifier.weight(1f)) {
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
                    // Once the state holds a room the lobby leaves composition, and its coroutine
                    // scope is cancelled with it.
                    JamActiveRoom(vm, state, room, accent)
                }
            }
            (message.value ?: state.message)?.let {
                // The lobby's own message takes precedence over state.message; when both are null
                // no error line is drawn and the Box gets the full height.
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

/**
 * Stateless lobby: every field value comes in from CydarioJamSheet with a change callback, so
 * typed text outlives the switch into a room and back.
 */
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
    // Scope tied to this composable; a create or join still running when the lobby leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()
    // Built once here and shared by the three text fields, so they all use the same white-on-panel
    // look.
    val colors = jamFieldColors()
    // A lazy list rather than a plain column, so the fields and buttons can scroll when the
    // keyboard or a short screen leaves less room than the weighted Box.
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
            // Creation reads the server field as typed, unlike joining, which may replace it with
            // the server found in an invite link.
            RoomCreateItem(state, serverUrl, scope, vm, nickname, accountAvatarUrl, roomName, onMessage)
        }

        item {
            InviteFieldItem(invite, onInviteChange, colors)
        }

        item {
            // Receives onServerUrlChange because joining writes the server taken from the invite
            // back into the server field.
            InviteJoinItem(invite, serverUrl, onServerUrlChange, scope, onMessage, vm, nickname, accountAvatarUrl)
        }
    }
}

/**
 * Room view: header, host permission chips, a search field, and one lazy list that holds search
 * results and then the queue. Almost all of its state is remembered with room.roomId as the key,
 * so moving into another room starts fresh.
 */
@Composable
private fun JamActiveRoom(vm: AppViewModel, state: JamState, room: JamRoom, accent: Color) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    // Keyed on the room id, so the search text is cleared when the user ends up in a different
    // room.
    var searchQuery by rememberSaveable(room.roomId) { mutableStateOf("") }
    val searchResults = remember(room.roomId) { mutableStateOf<List<NeteaseSong>>(emptyList()) }
    val searching = remember(room.roomId) { mutableStateOf(false) }
    // The queue as drawn. Drag handlers reorder this copy locally, and the effect below replaces
    // it from room.queue or merges it with room.queue.
    val displayedQueue = remember(room.roomId) { mutableStateOf(room.queue) }
    // Id of the entry being dragged, or null when no drag is running; scroll handling, list
    // scrolling and row offsets all check it.
    val draggingEntryId = remember(room.roomId) { mutableStateOf<String?>(null) }
    // -1 means no drag; during a drag these hold the dragged entry's current index and its index
    // when the drag began.
    val draggingIndex = remember(room.roomId) { mutableIntStateOf(-1) }
    val dragStartIndex = remember(room.roomId) { mutableIntStateOf(-1) }
    // Pixel offsets for the dragged row, read in graphicsLayer so each change only redraws and
    // does not lay the list out again.
    val dragOffset = remember(room.roomId) { mutableFloatStateOf(0f) }
    val draggedItemHeight = remember(room.roomId) { mutableFloatStateOf(0f) }
    // After a drop, this entry is moved by dropSettlingOffset so the row can slide into its final
    // slot instead of jumping.
    val dropSettlingEntryId = remember(room.roomId) { mutableStateOf<String?>(null) }
    val dropSettlingOffset = remember(room.roomId) { Animatable(0f) }
    // Lets the drag-end action, built during an earlier composition, read the newest remote queue
    // when the finger lifts.
    val remoteQueue = rememberUpdatedState(room.queue)
    // True while the user has scrolled by hand and the return timer has not run out; it blocks
    // automatic scrolling to the playing entry.
    val userBrowsing = remember(room.roomId) { mutableStateOf(false) }
    // Raised by locateCurrent during its own scrolls, so onScrollStateChanged does not take them
    // for user browsing.
    val programmaticScroll = remember(room.roomId) { mutableStateOf(false) }
    // The host may always add, remove, reorder and control playback; guests may do each one only
    // when the room permissions allow it.
    val canAdd = state.isHost || room.permissions.guestsCanAdd
    val canRemove = state.isHost || room.permissions.guestsCanRemove
    val canReorder = state.isHost || room.permissions.guestsCanReorder
    val canControl = state.isHost || room.permissions.guestsCanControlPlayback

    // Runs for every new remote queue. With no drag running the remote list is taken as is, and
    // during a drag the local order is kept.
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
    // Keyed on the playing entry, the displayed order of ids and the result count, since each of
    // these moves the target row; it only scrolls when no drag or user browsing is under way.
    LaunchedEffect(room.playback.entryId, displayedQueue.value.map { it.entryId }, searchResults.value.size) {
        if (draggingEntryId.value == null && !userBrowsing.value) {
            locateCurrent(listState, listPrefix, displayedQueue, room, programmaticScroll, animated = true)
        }
    }
    // The collector outlives recompositions, so it reads the latest prefix and room through these.
    val latestListPrefix = rememberUpdatedState(listPrefix)
    val latestRoom = rememberUpdatedState(room)
    // Restarts when a drag starts or ends. snapshotFlow emits the current scroll flag on start,
    // and collectLatest cancels a pending return-to-current wait as soon as a new value arrives.
    LaunchedEffect(listState, draggingEntryId.value) {
        snapshotFlow { listState.isScrollInProgress }.collectLatest { inProgress ->
            onScrollStateChanged(
                inProgress,
                listState,
                programmaticScroll,
                draggingEntryId,
                userBrowsing,
                latestListPrefix,
                displayedQueue,
                latestRoom,
            )
        }
    }

    // Header row: the room title with the queue size, the count of online people with the round
    // trip time, up to three avatars, then copy-invite and leave buttons.
    val jam = vm.jam
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(room.name + "" + room.queue.size + "", fontWeight = FontWeight.Bold)
                // coerceAtLeast(1) means the count never reads zero, even if no participant is
                // marked online in the state.
                Text(
                    room.participants.count { it.online }.coerceAtLeast(1).toString() +
                        "" + state.roundTripMs + "",
                    color = Color.White.copy(alpha = 0.66f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Takes the first three online participants and skips those without an avatar, so
            // fewer than three pictures may appear.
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
            // The invite is built from vm.jam.baseUrl, not from the lobby's server field, together
            // with the room code.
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
        // Shown only to the host; the chips pass back a full permissions object, and this callback
        // forwards its four guest flags to updatePermissions.
        if (state.isHost) JamPermissionChips(room.permissions) {
            jam.updatePermissions(it.guestsCanAdd, it.guestsCanRemove, it.guestsCanReorder, it.guestsCanControlPlayback)
        }
        Spacer(Modifier.height(7.dp))
        // The search field's trailing icon has three states: a spinner while a search runs, a
        // clear button while results are shown, otherwise a search button.
        OutlinedTextField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            modifier = Modifier.fillMaxWidth(),
            label = {
                JamSearchPlaceholder()
            },
            trailingIcon = {
                if (searching.value) {
                    // While the spinner shows there is no button, so a second search cannot start
                    // until the first one has set searching back to false.
                    CircularProgressIndicator(
                        Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = Color.White,
                    )
                } else if (searchResults.value.isNotEmpty()) {
                    // Clearing empties the results, which removes the search rows from the list
                    // and drops listPrefix back to 1; the effect keyed on the result count then
                    // scrolls back to the playing entry.
                    IconButton(
                        onClick = {
                            searchQuery = ""
                            searchResults.value = emptyList()
                        },
                    ) {
                        JamClearSearchIcon()
                    }
                } else {
                    // A blank query does nothing. searching is set before the coroutine starts, so
                    // the spinner replaces the button on the very next frame.
                    IconButton(
                        onClick = {
                            if (searchQuery.isBlank()) return@IconButton
                            searching.value = true
                            scope.launch {
                                // Runs in this composable's scope, so leaving the room view
                                // cancels a search still in flight.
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
        // Hand scrolling is switched off while a row is dragged, so the vertical gesture moves
        // only the row and not the list under it.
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
                // Search keys carry a "search:" prefix, so they cannot collide with the fixed
                // title keys or with the queue's entryId keys.
                item(key = "search-title") {
                    JamSearchTitle()
                }
                items(searchResults.value, key = { "search:${it.id}" }) { song ->
                    SearchResultItem(song, canAdd, state, vm)
                }
            }
            // The queue title is always present; it is the final + 1 in listPrefix.
            item(key = "queue-title") {
                QueueTitleItem(displayedQueue)
            }
            // The empty-queue row is not counted in listPrefix, which does no harm, since with no
            // entries locateCurrent finds nothing and returns.
            if (displayedQueue.value.isEmpty()) {
                item(key = "empty") { JamEmptyQueue() }
            }
            // Keyed by entryId, so when the local order changes each row keeps its remembered
            // height and swipe state and moves with its entry.
            itemsIndexed(displayedQueue.value, key = { _, entry -> entry.entryId }) { index, entry ->
                QueueEntryItem(index, entry, displayedQueue.value, room, accent, canControl, canRemove, canReorder, vm, scope, dropSettlingOffset, dropSettlingEntryId, draggingEntryId, draggingIndex, dragStartIndex, dragOffset, draggedItemHeight, listState, density, remoteQueue, displayedQueue)
            }
        }
    }
}

/**
 * Scrolls the list to the row of the playing entry, found by id in the displayed queue. Example:
 * prefix 1 and playing entry at queue index 2 scroll to list item 3. When the playing entry is not
 * displayed it returns without scrolling.
 */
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
    // Raised around the scroll call so the scroll-state collector ignores the in-progress events
    // this scroll produces.
    programmaticScroll.value = true
    if (animated) listState.animateScrollToItem(listPrefix + queueIndex)
    else listState.scrollToItem(listPrefix + queueIndex)
    programmaticScroll.value = false
}

/**
 * With no drag running, the remote queue is returned as is. During a drag it keeps the local
 * order, replaces each kept entry with its remote copy (scores and the like), drops entries no
 * longer remote, and inserts new remote entries after their nearest earlier remote neighbour
 * already shown. Example: displayed [B, A, C] and remote [A, D, B, C] give [B, A, D, C].
 */
private fun reconcileJamQueueWhileDragging(
    displayed: List<JamQueueEntry>,
    remote: List<JamQueueEntry>,
    draggingEntryId: String?,
): List<JamQueueEntry> {
    if (draggingEntryId == null) return remote
    val remoteById = remote.associateBy { it.entryId }
    // Entries are taken from the remote map, so a displayed entry shows the remote fields even
    // while its position stays local.
    val next = displayed.mapNotNull { entry -> remoteById[entry.entryId] }.toMutableList()
    remote.forEachIndexed { index, entry ->
        if (next.none { it.entryId == entry.entryId }) {
            // Insert a remote entry missing from the displayed list right after its nearest
            // preceding remote entry that is already shown.
            val previous = remote.take(index).lastOrNull { item ->
                next.any { it.entryId == item.entryId }
            }
            // One past the shown neighbour's index; with no earlier shown neighbour the entry's
            // own remote index is used, capped at the list size. A new first remote entry
            // therefore goes to the front.
            val previousIndex = previous?.let { item ->
                next.indexOfFirst { it.entryId == item.entryId } + 1
            } ?: index.coerceAtMost(next.size)
            // coerceIn keeps the position within 0..size, so add never throws for a position past
            // the end.
            next.add(previousIndex.coerceIn(0, next.size), entry)
        }
    }
    // Both lists hold the same set of ids after this, so only the order can differ from the remote
    // queue.
    return next
}

/**
 * Shared colours for the lobby fields and the search field: white text and cursor, with borders
 * and labels dimmed when the field is not focused.
 */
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

/**
 * Splits an invite into a (server, code) pair. A URI's query supplies either part, a text without
 * "://" counts as a bare room code, and any part not found falls back to fallbackServer or an
 * empty code.
 */
internal fun parseJamInvite(raw: String, fallbackServer: String): Pair<String, String> {
    val input = raw.trim()
    // Blank input gives the fallback server with an empty code; the join button is disabled for
    // blank text, so only other callers can take this path.
    if (input.isBlank()) return fallbackServer.trimEnd(*charArrayOf()) to ""
    // Any exception while parsing is caught by runCatching, and getOrElse then uses the fallback
    // server with the whole trimmed input, uppercased, as the code.
    return runCatching {
        val uri = Uri.parse(input)
        // The server is used only when present and not blank after decoding; otherwise the
        // fallback is kept.
        val server = uri.getQueryParameter("server")
            ?.let { URLDecoder.decode(it, StandardCharsets.UTF_8.name()) }
            ?.takeIf(String::isNotBlank)
            ?: fallbackServer
        // Example: "abc123 " is trimmed, has no query and no "://", so it becomes code "ABC123"
        // with the fallback server. A link that has "://" but no code gives an empty code.
        val code = uri.getQueryParameter("code")
            ?: Regex("""""").find(input)?.groupValues?.get(1)
            ?: if (!input.contains("://")) input else ""
        // Uppercasing with Locale.ROOT gives the same code on every device, whatever the language
        // setting (for instance a Turkish locale would otherwise map 'i' to a dotted capital).
        server.trim().trimEnd(*charArrayOf()) to code.trim().uppercase(Locale.ROOT)
    }.getOrElse {
        fallbackServer.trimEnd(*charArrayOf()) to input.uppercase(Locale.ROOT)
    }
}

/**
 * Editable server address for both creating and joining; joining may overwrite it from an invite.
 */
@Composable
private fun ServerUrlItem(serverUrl: String, onServerUrlChange: (String) -> Unit, colors: TextFieldColors) {
    OutlinedTextField(
        value = serverUrl,
        onValueChange = onServerUrlChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Jam 服务器地址") },
        singleLine = true,
        colors = colors,
    )
}

/**
 * Nickname and room name sit side by side and split the width equally through weight(1f).
 */
@Composable
private fun NicknameItem(
    nickname: String,
    onNicknameChange: (String) -> Unit,
    colors: TextFieldColors,
    roomName: String,
    onRoomNameChange: (String) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(nickname, onNicknameChange, Modifier.weight(1f), label = { Text("昵称") }, singleLine = true, colors = colors)
        OutlinedTextField(roomName, onRoomNameChange, Modifier.weight(1f), label = { Text("房间名") }, singleLine = true, colors = colors)
    }
}

/**
 * Create button. It clears any old message, creates the room with the trimmed nickname, and on
 * success copies the current online play queue into the jam; on failure the error text goes to the
 * message line. It stays disabled while a connection is being made, so taps during that time
 * cannot start another create.
 */
@Composable
private fun RoomCreateItem(
    state: JamState,
    serverUrl: String,
    scope: CoroutineScope,
    vm: AppViewModel,
    nickname: String,
    accountAvatarUrl: String?,
    roomName: String,
    onMessage: (String?) -> Unit,
) {
    Button(
        onClick = {
            onMessage(null)
            scope.launch {
                // A blank room name is left out, so the server names the room.
                vm.jam.createRoom(serverUrl, nickname.trim(), accountAvatarUrl, roomName.trim().ifBlank { null })
                    .onSuccess { vm.inheritCurrentOnlineQueueIntoJam() }
                    .onFailure { onMessage(it.message) }
            }
        },
        enabled = state.connection != JamConnectionState.Connecting,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Text labels in this file are hard-coded literals, not string resources.
        Text("创建 Jam")
    }
}

/**
 * The code or link typed here is only parsed when the join button is tapped.
 */
@Composable
private fun InviteFieldItem(invite: String, onInviteChange: (String) -> Unit, colors: TextFieldColors) {
    OutlinedTextField(
        value = invite,
        onValueChange = onInviteChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("房间码或邀请链接") },
        singleLine = true,
        colors = colors,
    )
}

/**
 * Join button. It is enabled only for text that is not blank, and it parses the invite against the
 * typed server before connecting.
 */
@Composable
private fun InviteJoinItem(
    invite: String,
    serverUrl: String,
    onServerUrlChange: (String) -> Unit,
    scope: CoroutineScope,
    onMessage: (String?) -> Unit,
    vm: AppViewModel,
    nickname: String,
    accountAvatarUrl: String?,
) {
    // onServerUrlChange runs before the coroutine, so the field already shows the server that the
    // join uses.
    OutlinedButton(
        onClick = {
            // An invite link carries its own server, which replaces the typed address.
            val (server, code) = parseJamInvite(invite, serverUrl)
            onServerUrlChange(server)
            onMessage(null)
            scope.launch {
                // Only failure is handled here; the sheet moves to the room view only when
                // state.room becomes non-null.
                vm.jam.joinRoom(server, code, nickname.trim(), accountAvatarUrl).onFailure { onMessage(it.message) }
            }
        },
        enabled = invite.isNotBlank(),
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
    ) {
        Text("加入 Jam")
    }
}

/** The host's switches for what guests may do; a tap sends the room's permissions with that one flipped. */
@Composable
private fun JamPermissionChips(permissions: JamPermissions, onChange: (JamPermissions) -> Unit) {
    // Scrolls sideways, since the label and four chips can be wider than the sheet.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("嘉宾", style = MaterialTheme.typography.bodySmall)
        // Each triple holds the chip label, whether it shows as selected, and the permissions to
        // send on tap. Because copy changes one field, the other three flags and votingEnabled
        // pass through unchanged.
        listOf(
            Triple("可添加", permissions.guestsCanAdd, permissions.copy(guestsCanAdd = !permissions.guestsCanAdd)),
            Triple("可移除", permissions.guestsCanRemove, permissions.copy(guestsCanRemove = !permissions.guestsCanRemove)),
            Triple("可排序", permissions.guestsCanReorder, permissions.copy(guestsCanReorder = !permissions.guestsCanReorder)),
            Triple("可控制播放", permissions.guestsCanControlPlayback, permissions.copy(guestsCanControlPlayback = !permissions.guestsCanControlPlayback)),
        ).forEach { (label, allowed, flipped) ->
            FilterChip(selected = allowed, onClick = { onChange(flipped) }, label = { Text(label) })
        }
    }
}

/**
 * Labels and icons in their own small composables, so the main layouts above stay short.
 */
@Composable
private fun JamCloseLabel() = Text("关闭", color = Color.White)

@Composable
private fun JamCopyInviteLabel() = Text("复制邀请")

@Composable
private fun JamLeaveLabel() = Text("离开")

@Composable
private fun JamSearchPlaceholder() = Text("搜索歌曲加入队列")

@Composable
private fun JamSearchTitle() = Text("搜索结果", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))

@Composable
private fun JamSearchIcon() = Icon(Icons.Rounded.Search, contentDescription = "搜索", tint = Color.White)

@Composable
private fun JamClearSearchIcon() = Icon(Icons.Rounded.Close, contentDescription = "清除搜索", tint = Color.White)

/**
 * Shown in place of entries while the displayed queue is empty, dimmed like the other secondary
 * text.
 */
@Composable
private fun JamEmptyQueue() = Text(
    "队列还是空的",
    color = Color.White.copy(alpha = 0.66f),
    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
)

/**
 * Counts displayedQueue, not room.queue, so during a drag the number follows the local list that
 * reconcile keeps in step with the remote ids.
 */
@Composable
private fun QueueTitleItem(displayedQueue: MutableState<List<JamQueueEntry>>) {
    Text("队列 · ${displayedQueue.value.size}", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
}

@Composable
private fun SearchResultItem(song: NeteaseSong, canAdd: Boolean, state: JamState, vm: AppViewModel) {
    // A song counts as queued when any remote queue entry has its id as sourceId; then adding is
    // disabled and a check mark is shown. With no room it is false.
    val queued = state.room?.queue?.any { it.sourceId == song.id } == true
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(song.title, maxLines = 1)
            Text(song.artist, color = Color.White.copy(alpha = 0.66f), style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        IconButton(onClick = { vm.addOnlineSongToQueue(song) }, enabled = canAdd && !queued) {
            Icon(if (queued) Icons.Rounded.Check else Icons.Rounded.Add, contentDescription = "加入 Jam 队列", tint = Color.White)
        }
    }
}

/**
 * One queue row. It is swipeable to remove, clickable to play, can show a vote button, and has a
 * drag handle wired to three drag actions that share the room view's drag state.
 */
@Composable
private fun QueueEntryItem(
    index: Int,
    entry: JamQueueEntry,
    queue: List<JamQueueEntry>,
    room: JamRoom,
    accent: Color,
    canControl: Boolean,
    canRemove: Boolean,
    canReorder: Boolean,
    vm: AppViewModel,
    scope: CoroutineScope,
    dropSettlingOffset: Animatable<Float, AnimationVector1D>,
    dropSettlingEntryId: MutableState<String?>,
    draggingEntryId: MutableState<String?>,
    draggingIndex: MutableIntState,
    dragStartIndex: MutableIntState,
    dragOffset: MutableFloatState,
    draggedItemHeight: MutableFloatState,
    listState: LazyListState,
    density: Density,
    remoteQueue: State<List<JamQueueEntry>>,
    displayedQueue: MutableState<List<JamQueueEntry>>,
) {
    // Entries whose id starts with "pending:" cannot be selected or voted on, but they can still
    // be swiped or dragged when allowed.
    val pending = entry.entryId.startsWith("pending:")
    // Measured height of this row, copied into draggedItemHeight when a drag starts on it.
    var rowHeightPx by remember { mutableFloatStateOf(0f) }
    // Built on each composition from the shared drag state and called from the handle's gesture
    // callbacks below.
    val startDrag = JamDragStartAction(
        scope, entry, dropSettlingOffset, dropSettlingEntryId, draggingEntryId, displayedQueue,
        draggingIndex, dragStartIndex, dragOffset, draggedItemHeight,
    )
    val moveDrag = JamDragMoveAction(entry, listState, density, draggingEntryId, draggingIndex, dragOffset, draggedItemHeight, displayedQueue)
    val endDrag = JamDragEndAction(
        vm, entry, scope, dragOffset, draggingIndex, dragStartIndex, dropSettlingEntryId, draggingEntryId,
        draggedItemHeight, dropSettlingOffset, remoteQueue, displayedQueue,
    )
    // Plain remembered state inside the row, which the entryId key on the list item keeps with its
    // entry.
    val dismissState = rememberSwipeToDismissBoxState()
    // Only an end-to-start swipe is enabled, and only when canRemove; completing it asks the room
    // to remove the entry. zIndex puts the dragged row above its neighbours so it is not drawn
    // under them.
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = {
            Box(
                Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp)).background(Color(0xFFB3261E)).padding(end = 16.dp),
                contentAlignment = Alignment.CenterEnd,
            ) { Icon(Icons.Rounded.Delete, contentDescription = "移出队列", tint = Color.White) }
        },
        modifier = Modifier
            .zIndex(if (draggingEntryId.value == entry.entryId) 1f else 0f)
            .graphicsLayer {
                // The dragging id is checked first, so an entry that is both dragging and settling
                // follows the finger. Every other row has no offset.
                translationY = when (entry.entryId) {
                    draggingEntryId.value -> dragOffset.floatValue
                    dropSettlingEntryId.value -> dropSettlingOffset.value
                    else -> 0f
                }
            }
            .onSizeChanged { rowHeightPx = it.height.toFloat() },
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = canRemove,
        onDismiss = { vm.jam.remove(entry.entryId) },
    ) {
        // The playing entry gets an accent-tinted background. Tapping selects the entry for
        // playback only when the user may control playback and the entry is not pending.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(if (entry.entryId == room.playback.entryId) accent.copy(alpha = 0.32f) else Color.White.copy(alpha = 0.07f))
                .clickable(enabled = canControl && !pending) { vm.selectJamEntry(entry.entryId) }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The content builder is given the requester found by participantId, or null when that
            // participant is not in the list, and is then called at once with this row's scope.
            JamQueueSwipeRowContent(entry, room, room.participants.firstOrNull { it.participantId == entry.requestedBy })(this)
            // The vote button and its score appear only when the room enables voting, and never on
            // pending entries.
            if (room.permissions.votingEnabled && !pending) {
                TextButton(onClick = { vm.jam.vote(entry.entryId) }) {
                    Icon(Icons.Rounded.ThumbUp, contentDescription = "投票", tint = Color.White, modifier = Modifier.size(16.dp))
                    Text(" ${entry.score}", color = Color.White)
                }
            }
            // The handle alone takes the drag gesture, so the rest of the row keeps its tap and
            // swipe behaviour.
            if (canReorder) {
                Icon(
                    Icons.Rounded.DragHandle,
                    contentDescription = "拖动排序",
                    tint = Color.White.copy(alpha = 0.7f),
                    modifier = Modifier.pointerInput(entry.entryId) {
                        // The height is recorded right after startDrag. A cancelled drag runs the
                        // same end action as a finished one, so the drag state is cleared either
                        // way; each move event is consumed before the offset is applied.
                        detectVerticalDragGestures(
                            onDragStart = {
                                startDrag()
                                draggedItemHeight.floatValue = rowHeightPx
                            },
                            onVerticalDrag = { change, dy ->
                                change.consume()
                                moveDrag(dy)
                            },
                            onDragEnd = { endDrag() },
                            onDragCancel = { endDrag() },
                        )
                    },
                )
            }
        }
    }
}

// Marks the list as browsed by the user while they scroll; a few seconds after they stop, it
// returns to the current entry (a newer scroll cancels the wait through collectLatest).
private suspend fun onScrollStateChanged(
    inProgress: Boolean,
    listState: LazyListState,
    programmaticScroll: MutableState<Boolean>,
    draggingEntryId: MutableState<String?>,
    userBrowsing: MutableState<Boolean>,
    listPrefix: State<Int>,
    displayedQueue: MutableState<List<JamQueueEntry>>,
    room: State<JamRoom>,
) {
    // Scroll events from locateCurrent or during a drag are ignored, so neither marks the list as
    // browsed.
    if (programmaticScroll.value || draggingEntryId.value != null) return
    if (inProgress) {
        userBrowsing.value = true
        return
    }
    // A stop with no hand scrolling before it needs no return scroll.
    if (!userBrowsing.value) return
    // This wait is where collectLatest cancels: a new scroll start, or the effect restarting when
    // a drag begins, abandons the pending return.
    delay(5_000)
    userBrowsing.value = false
    // Reads the prefix and room through State, so the scroll targets the current layout and
    // playing entry, not those from when the wait began.
    locateCurrent(listState, listPrefix.value, displayedQueue, room.value, programmaticScroll, animated = true)
}

/**
 * Searches the online song repository. Any non-success result becomes an empty list, which hides
 * the search section, so a failed search looks like no matches.
 */
private suspend fun searchJamSongs(
    vm: AppViewModel,
    query: String,
    results: MutableState<List<NeteaseSong>>,
    searching: MutableState<Boolean>,
) {
    val result = vm.neteaseRepo.searchSongs(query)
    results.value = (result as? OnlineResult.Success)?.value?.items.orEmpty()
    // Cleared only after the results are stored, so the spinner gives way directly to the clear
    // button when there are matches.
    searching.value = false
}
