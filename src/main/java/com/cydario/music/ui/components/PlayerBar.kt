/*
 * Shows the current track as a bar you can tap or swipe. MiniPlayer collects the view model's
 * playback state and passes it to PlayerBar, together with the view model's toggle, previous and
 * next. PlayerBar reads the track, play flag, position and duration from that state. One
 * swipeOffset state is shared by two parts: the drag detector writes it, and the content row reads
 * it as a horizontal translation. The artwork reports its root bounds on every placement through
 * onArtworkBounds. Alpha hides two things separately: the outer alpha hides the whole bar, and
 * artworkAlpha hides only the cover.
 */
package com.cydario.music.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cydario.music.playback.PlaybackUiState
import com.cydario.music.ui.AppViewModel
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.hazeEffect
import kotlinx.coroutines.launch

/**
 * The mini player over the app's glass: the bar of [PlayerBar] for the view model's playback, kept
 * composed but invisible while the player is open so the artwork hero keeps its start bounds.
 */
@Composable
fun MiniPlayer(
    vm: AppViewModel,
    playerOpen: Boolean,
    hazeState: HazeState,
    glassStyle: HazeStyle,
    onArtworkBounds: (Rect) -> Unit,
    hideArtwork: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes the
    // bar.
    val state by vm.playback.state.collectAsStateWithLifecycle()
    // Hiding with a zero alpha rather than leaving the bar out keeps it laid out, so the artwork
    // keeps reporting its bounds while the player is open.
    PlayerBar(
        state = state,
        onOpen = onClick,
        onToggle = vm::toggle,
        onPrevious = vm::previous,
        onNext = vm::next,
        onArtworkBounds = onArtworkBounds,
        artworkAlpha = if (hideArtwork) 0f else 1f,
        modifier = modifier.graphicsLayer { alpha = if (playerOpen) 0f else 1f }.hazeEffect(hazeState, glassStyle),
    )
}

/**
 * Artwork, title, previous, play/pause and next of the current track with its progress; a tap
 * opens the player and a horizontal swipe past 72 dp skips (right: previous, left: next). Nothing
 * shows without a track.
 */
@Composable
fun PlayerBar(
    state: PlaybackUiState,
    onOpen: () -> Unit,
    onToggle: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onArtworkBounds: (Rect) -> Unit,
    artworkAlpha: Float,
    modifier: Modifier = Modifier,
) {
    // With no current track the bar emits nothing, and none of the state below is created.
    val track = state.currentTrack ?: return
    val art = rememberAlbumArt(track)
    // Measured in pixels, positive to the right; it resets only when the drag handlers launch
    // their snap-back.
    val swipeOffset = remember { mutableFloatStateOf(0f) }
    val scope = rememberCoroutineScope()
    // The threshold depends on screen density: at density 2.75, 72 dp is 198 px.
    val threshold = with(LocalDensity.current) { 72.dp.toPx() }
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .pointerInput(onPrevious, onNext) {
                // The detector restarts when onPrevious or onNext change. Example: a drag that
                // ends at +250 px with a 198 px threshold calls onPrevious, one at −150 px skips
                // nothing, and a cancelled drag never skips.
                detectHorizontalDragGestures(
                    onDragEnd = {
                        val end = swipeOffset.floatValue
                        if (end > threshold) onPrevious() else if (end < -threshold) onNext()
                        scope.launch { PlayerBarSnapBack180(end, swipeOffset).invoke(this) }
                    },
                    onDragCancel = {
                        scope.launch { PlayerBarSnapBack160(swipeOffset.floatValue, swipeOffset).invoke(this) }
                    },
                ) { change, amount ->
                    change.consume()
                    // Each horizontal delta adds to the offset; consuming the change marks the
                    // movement as used for other pointer handlers.
                    swipeOffset.floatValue += amount
                }
            }
            .clickable(onClick = onOpen),
        color = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.82f),
    ) {
        // The progress bar sits outside the translated Row, so it stays still while the row
        // follows the finger.
        Column {
            // Moving the row through graphicsLayer shifts it when drawn without a new layout pass.
            Row(
                Modifier
                    .padding(horizontal = 10.dp, vertical = 8.dp)
                    .graphicsLayer { translationX = swipeOffset.floatValue },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The bounds are reported in root coordinates after each placement; artworkAlpha
                // fades only the cover, not its placement.
                Artwork(
                    model = art,
                    size = 44,
                    placeholderSeed = track.albumId,
                    modifier = Modifier
                        .graphicsLayer { alpha = artworkAlpha }
                        .onGloballyPositioned { onArtworkBounds(it.boundsInRoot()) },
                )
                // The weight gives the titles whatever width the artwork and three buttons leave,
                // so long names end in an ellipsis.
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(track.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        track.artist,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                IconButton(onClick = onPrevious) { Icon(Icons.Rounded.SkipPrevious, contentDescription = "上一首") }
                // The same onToggle runs in both cases; only the icon and its label follow
                // state.isPlaying.
                IconButton(onClick = onToggle) {
                    if (state.isPlaying) Icon(Icons.Rounded.Pause, contentDescription = "暂停")
                    else Icon(Icons.Rounded.PlayArrow, contentDescription = "播放")
                }
                IconButton(onClick = onNext) { Icon(Icons.Rounded.SkipNext, contentDescription = "下一首") }
            }
            // A zero duration (not prepared yet) shows an empty bar.
            val progress = if (state.durationMs > 0) state.positionMs.toFloat() / state.durationMs else 0f
            // Example: 30000 of 120000 ms gives 0.25; a position past the duration, 125000 of
            // 120000, is clamped to 1.
            LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth().height(2.dp))
        }
    }
}
