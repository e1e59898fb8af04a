/*
 * Shows the playback queue as a drawer that slides up over the player and can be dragged down to
 * close. QueueDrawer collects the playback state and remembers three states that PlayerDrawer, the
 * handle gesture and the header gesture all read and write. visible shows or hides the drawer,
 * dragY pushes the panel down, and isDragging marks a drawer drag in progress. Dragging down adds
 * to dragY; on release, more than 120 px sets visible to false and anything less returns to rest.
 * QueuePanel draws a local copy of the queue for reordering and passes each row's position in the
 * player's queue to the view model callbacks.
 */
package com.cydario.music.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material.icons.rounded.QueuePlayNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cydario.music.playback.PlaybackUiState
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.components.playerArtworkPanelColor
import kotlin.math.roundToInt

/**
 * Stacks a handle bar, a header with the queue count and a close button, then the panel. The
 * handle and the header share the drawer's drag states, so dragging either one moves the whole
 * panel.
 */
@Composable
private fun QueueDrawerContent(
    state: PlaybackUiState,
    accent: Color,
    listState: LazyListState,
    onSelect: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    onPlayNext: (Int) -> Unit,
    onMove: (Int, Int) -> Unit,
    isDragging: MutableState<Boolean>,
    dragY: MutableState<Float>,
    visible: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(top = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // remember keeps one handler object across recompositions, and pointerInput keyed by Unit
        // never restarts it; this works because the states it holds are the same remembered
        // objects from QueueDrawer.
        val dragHandler = remember { dragHandleGesture(isDragging, dragY, visible) }
        Box(
            modifier = Modifier
                .width(44.dp)
                .height(5.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Color.White.copy(alpha = 0.34f))
                .pointerInput(Unit, dragHandler)
        )
        // The whole header row also drags the drawer, which gives a larger target than the 5 dp
        // bar.
        val headerDragHandler = remember { headerDragGesture(isDragging, dragY, visible) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(Unit, headerDragHandler)
                .padding(horizontal = 18.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "播放队列 (${state.queue.size})",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // Shares closeQueueDrawer with the drag-release path, so both ways of closing run the
            // same exit animation.
            TextButton(onClick = { closeQueueDrawer(visible) }) {
                Text("收起")
            }
        }
        QueuePanel(
            state = state,
            accent = accent,
            listState = listState,
            modifier = Modifier,
            onSelect = onSelect,
            onRemove = onRemove,
            onPlayNext = onPlayNext,
            onMove = onMove
        )
    }
}

/**
 * Adds each vertical delta, in pixels, to dragY, floored at 0 so dragging up never lifts the panel
 * above rest. For example, +80 then -100 leaves 0, not -20. On release, a total above 120 closes
 * the drawer; otherwise the panel snaps back. A cancelled drag always snaps back.
 */
private fun dragHandleGesture(
    isDragging: MutableState<Boolean>,
    dragY: MutableState<Float>,
    visible: MutableState<Boolean>
): PointerInputEventHandler = PointerInputEventHandler {
    detectVerticalDragGestures(
        onDragStart = {
            isDragging.value = true
            dragY.value = 0f
        },
        onVerticalDrag = { _, dragAmount ->
            dragY.value = (dragY.value + dragAmount).coerceAtLeast(0f)
        },
        onDragEnd = {
            isDragging.value = false
            if (dragY.value > 120f) {
                // dragY is not reset here, so the panel slides out from where the finger left it.
                closeQueueDrawer(visible)
            } else {
                // A short drag springs the panel back to its resting position.
                dragY.value = 0f
            }
        },
        onDragCancel = {
            isDragging.value = false
            dragY.value = 0f
        }
    )
}

/**
 * Uses the same rules as dragHandleGesture, including the 120 px threshold and the floor at 0, but
 * is a separate instance attached to the header row.
 */
private fun headerDragGesture(
    isDragging: MutableState<Boolean>,
    dragY: MutableState<Float>,
    visible: MutableState<Boolean>
): PointerInputEventHandler = PointerInputEventHandler {
    detectVerticalDragGestures(
        onDragStart = {
            isDragging.value = true
            dragY.value = 0f
        },
        onVerticalDrag = { _, dragAmount ->
            dragY.value = (dragY.value + dragAmount).coerceAtLeast(0f)
        },
        onDragEnd = {
            isDragging.value = false
            if (dragY.value > 120f) {
                closeQueueDrawer(visible)
            } else {
                dragY.value = 0f
            }
        },
        onDragCancel = {
            isDragging.value = false
            dragY.value = 0f
        }
    )
}

/**
 * Only clears visible; the AnimatedVisibility in PlayerDrawer reacts and plays the slide-out.
 */
internal fun closeQueueDrawer(visible: MutableState<Boolean>) {
    visible.value = false
}

/**
 * The queue drawer as the player hosts it on [visible]: rows select, swipe away, move next or are
 * dragged by their handle to a new place, through the view model's queue calls.
 */
@Composable
fun QueueDrawer(vm: AppViewModel, accent: Color, visible: MutableState<Boolean>) {
    // Collection pauses while the lifecycle is below started, and state holds the latest queue and
    // current index.
    val state by vm.playback.state.collectAsStateWithLifecycle()
    // Drag state lives here so that the content and the drawer modify the same objects.
    val isDragging = remember { mutableStateOf(false) }
    val dragY = remember { mutableStateOf(0f) }
    val listState = rememberLazyListState()
    // Remembered so that PlayerDrawer gets the same handler instance on every recomposition.
    PlayerDrawer(visible, accent, dragY, remember { QueueDrawerDragHandler(isDragging, dragY, visible) }) {
        QueueDrawerContent(
            state, accent, listState,
            onSelect = vm.playback::seekToQueueIndex,
            onRemove = vm::removeQueueIndexWithFeedback,
            onPlayNext = vm::moveQueueIndexToNextWithFeedback,
            onMove = vm.playback::moveQueueItem,
            isDragging, dragY, visible,
        )
    }
}

/**
 * A drawer over the player: it slides up on [visible], follows [dragY] down, and a tap above it
 * closes it. A drag outside the content's own gestures goes to [dragHandler].
 */
@Composable
internal fun PlayerDrawer(
    visible: MutableState<Boolean>,
    accent: Color,
    dragY: MutableState<Float>,
    dragHandler: PointerInputEventHandler?,
    content: @Composable () -> Unit,
) {
    // A drawer closed by a drag keeps its last offset; it opens at rest.
    LaunchedEffect(visible.value) { if (visible.value) dragY.value = 0f }
    // The slide lambdas receive the content's full height, so the drawer enters from below the
    // screen and leaves the same way.
    AnimatedVisibility(visible.value, enter = slideInVertically { it }, exit = slideOutVertically { it }) {
        Box(Modifier.fillMaxSize()) {
            // This full-screen scrim has no ripple. It is declared before the panel, so the panel
            // draws on top and takes taps inside it; only taps above the panel reach the scrim and
            // close the drawer.
            Box(Modifier.fillMaxSize().clickable(remember { MutableInteractionSource() }, null) { visible.value = false })
            // The panel fills the bottom 84% of the height. The offset lambda reads dragY during
            // placement, so a drag moves the panel without recomposing its content.
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .fillMaxHeight(0.84f)
                    .offset { IntOffset(0, dragY.value.roundToInt()) }
                    .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                    .background(playerArtworkPanelColor(accent))
                    .then(if (dragHandler != null) Modifier.pointerInput(Unit, dragHandler) else Modifier)
            ) { content() }
        }
    }
}

/** Keys each queue entry by its track and how often that track came before, so repeats stay apart. */
private fun queueVisualItems(queue: List<com.cydario.music.data.model.Track>): List<QueueVisualItem> {
    // Counts how often each id has appeared so far in the queue.
    val seen = HashMap<String, Int>()
    return queue.mapIndexed { index, track ->
        val id = track.uri.ifBlank { track.id.toString() }
        // merge stores 1 for a new id or adds 1 to the stored count and returns the result, which
        // is never null here. For example, a queue [A, B, A] yields the keys A#1, B#1, A#2 with
        // original indices 0, 1, 2.
        val n = seen.merge(id, 1, Int::plus)!!
        QueueVisualItem("$id#$n", track, index)
    }
}

@Composable
internal fun QueuePanel(
    state: PlaybackUiState,
    accent: Color,
    listState: LazyListState,
    modifier: Modifier,
    onSelect: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    onPlayNext: (Int) -> Unit,
    onMove: (Int, Int) -> Unit,
) {
    // The drag reorders this copy; the queue's next emission rebuilds it in the player's order.
    val visualQueue = remember(state.queue) { queueVisualItems(state.queue).toMutableStateList() }
    // Holds the key of the row being dragged by its handle, or null when no row is being dragged.
    val draggedKey = remember { mutableStateOf<String?>(null) }
    // The visual index at which the current drag began, or -1 before any drag.
    val dragStartIndex = remember { mutableIntStateOf(-1) }
    val dragOffsetY = remember { mutableFloatStateOf(0f) }
    // Converts the 64 dp row height to pixels for this density and passes it to the drag offset
    // handler.
    val rowPx = with(LocalDensity.current) { 64.dp.toPx() }
    LazyColumn(modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)) {
        // The key lambda returns each item's key, which stays unique even for repeated tracks, so
        // LazyColumn keeps per-row state such as swipe state with the item when rows move.
        items(
            visualQueue.size,
            key = ItemKeyLambda({ _, item -> item.key }, visualQueue),
            contentType = ItemTypeLambda(visualQueue),
        ) { index ->
            val item = visualQueue[index]
            // Only the dragged row is raised above its neighbours and shifted by dragOffsetY;
            // every other row stays at its layout position.
            val dragging = draggedKey.value == item.key
            // onDismiss therefore always calls the action built from the latest originalIndex,
            // even though the swipe state outlives recompositions.
            val remove by rememberUpdatedState(QueuePanelRemoveAction(onRemove, item.originalIndex))
            // Only an end-to-start swipe dismisses a row; the delete icon shows at the end side
            // behind the row.
            SwipeToDismissBox(
                state = rememberSwipeToDismissBoxState(),
                backgroundContent = {
                    Box(Modifier.fillMaxSize().padding(end = 16.dp), contentAlignment = Alignment.CenterEnd) {
                        Icon(Icons.Rounded.Delete, contentDescription = null, tint = Color.White)
                    }
                },
                modifier = Modifier.zIndex(if (dragging) 1f else 0f).graphicsLayer { translationY = if (dragging) dragOffsetY.floatValue else 0f },
                enableDismissFromStartToEnd = false,
                onDismiss = { remove() },
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (item.originalIndex == state.currentQueueIndex) accent.copy(alpha = 0.32f) else Color.White.copy(alpha = 0.07f))
                        .clickable(onClick = QueuePanelSelectAction(onSelect, item.originalIndex))
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    QueueSwipeRowContent(item.track, item.originalIndex == state.currentQueueIndex)(this)
                    IconButton(onClick = QueuePanelPlayNextAction(onPlayNext, item.originalIndex)) {
                        Icon(Icons.Rounded.QueuePlayNext, contentDescription = "下一首播放", tint = Color.White)
                    }
                    // The gesture outlives recompositions, so it calls the actions of the latest one.
                    val start by rememberUpdatedState(QueuePanelDragStartAction(item, index, draggedKey, dragStartIndex, dragOffsetY))
                    val move by rememberUpdatedState(QueueDragOffsetHandler(item, listState, visualQueue, rowPx, draggedKey, dragOffsetY))
                    val end by rememberUpdatedState(QueueDragEndAction(visualQueue, onMove, dragStartIndex, item, draggedKey, dragOffsetY))
                    Icon(
                        Icons.Rounded.DragHandle,
                        contentDescription = "拖动排序",
                        tint = Color.White.copy(alpha = 0.7f),
                        modifier = Modifier.size(40.dp).padding(8.dp).pointerInput(Unit) {
                            // Each change is consumed so that the list does not also scroll. A
                            // cancelled drag ends the same way as a released one.
                            detectVerticalDragGestures(
                                onDragStart = { start() },
                                onDragEnd = { end() },
                                onDragCancel = { end() },
                            ) { change, dy -> change.consume(); move(dy) }
                        },
                    )
                }
            }
        }
    }
}
