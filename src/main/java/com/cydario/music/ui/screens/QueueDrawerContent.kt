package com.cydario.music.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cydario.music.playback.PlaybackUiState

/**
 * Queue drawer body. Dragging the handle or the header row down more than 120 px hides the drawer
 * by clearing visible; isDragging and dragY are shared with the caller.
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
        // remember keeps one handler instance across recompositions.
        val dragHandler = remember { dragHandleGesture(isDragging, dragY, visible) }
        Box(
            modifier = Modifier
                .width(44.dp)
                .height(5.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Color.White.copy(alpha = 0.34f))
                .pointerInput(Unit, dragHandler)
        )
        // The header row gets the same drag behaviour, so the drawer can be pulled down from the
        // title area, not just the 44×5 dp handle.
        val dragStartHandler = remember { dragStartGesture(isDragging, dragY, visible) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(Unit, dragStartHandler)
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
            // Closes directly, without touching isDragging or dragY.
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

private fun dragHandleGesture(
    isDragging: MutableState<Boolean>,
    dragY: MutableState<Float>,
    visible: MutableState<Boolean>
): PointerInputEventHandler = PointerInputEventHandler {
    // dragY sums pixel deltas from zero and is clamped at 0, so upward movement never goes
    // negative. For example, +80, then −100, then +60 gives 80, then 0, then 60. At 60 the drawer
    // snaps back, because only a total over 120 closes it.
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
                // dragY is left at its final value here, not reset.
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
 * Same body as dragHandleGesture. Keep the threshold and reset rules identical in both.
 */
private fun dragStartGesture(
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
