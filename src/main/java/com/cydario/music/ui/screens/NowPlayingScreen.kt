/*
 * Draws the full-screen player. NowPlayingSheet collects the playback and A-B loop state from the
 * view model, derives an accent from the album art, and darkens that accent into the panel
 * background. The whole sheet slides through a dragY value that the top row's gesture writes and a
 * graphicsLayer reads. Local flags choose between lyrics and artwork and open the Jam and
 * listen-together sheets, while three MutableState flags open the queue, more and equalizer
 * drawers. These overlays are drawn after the main column in the same Box, so they sit on top of
 * it. NowPlayingControls maps the position to a slider fraction and seeks only on release.
 * OutputLine follows the audio output device through an AudioManager callback tied to a
 * DisposableEffect and appends the format, probing only local files.
 */
package com.cydario.music.ui.screens

import android.content.Context
import android.media.AudioManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Lyrics
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Speaker
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.Player
import com.cydario.music.ServiceLocator
import com.cydario.music.data.model.MediaSource
import com.cydario.music.playback.AbLoopState
import com.cydario.music.playback.PlaybackUiState
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.components.SpectrumGlView
import com.cydario.music.ui.components.rememberAlbumArt
import com.cydario.music.ui.components.rememberArtworkAccent
import com.cydario.music.util.AudioTechnicalInfo
import com.cydario.music.util.formatDuration
import com.cydario.music.util.probeAudioTechnicalInfo

/**
 * The full-screen player over the app: artwork (or lyrics), title, artist and album, favorite, the
 * spectrum, the output line, seek bar, transport, repeat/shuffle, A-B loop, and the entries to the
 * queue, more and equalizer drawers and the Jam sheet. Dragging it down past 110 px or back
 * dismisses it.
 */
@Composable
fun NowPlayingSheet(
    vm: AppViewModel,
    onArtistClick: (String, String?) -> Unit,
    onAlbumClick: (String, String) -> Unit,
    onArtworkBounds: (Rect) -> Unit,
    artworkHeroActive: Boolean,
    onDismiss: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED. Every new state, including position
    // ticks, recomposes the readers here.
    val state by vm.playback.state.collectAsStateWithLifecycle()
    val abLoop by vm.playback.abLoop.collectAsStateWithLifecycle()
    val track = state.currentTrack
    val art = rememberAlbumArt(track)
    val accent = rememberArtworkAccent(art)
    // The panel is the accent moved 72% of the way to black, dark enough for the white content
    // used throughout.
    val panelBg = lerp(accent, Color.Black, 0.72f)
    // This value is read only inside the graphicsLayer lambda, so a drag redraws the layer without
    // recomposing or re-laying out the sheet.
    val dragY = remember { mutableFloatStateOf(0f) }
    // Lyrics mode survives configuration changes through rememberSaveable. The sheet flags use
    // plain remember, so those sheets start closed after recreation.
    var showLyrics by rememberSaveable { mutableStateOf(false) }
    var showJam by remember { mutableStateOf(false) }
    var showListenTogether by remember { mutableStateOf(false) }
    // The drawers' visibility; each drawer panel is hosted on its state.
    val queueVisible = remember { mutableStateOf(false) }
    val moreVisible = remember { mutableStateOf(false) }
    val equalizerVisible = remember { mutableStateOf(false) }
    // System back dismisses the whole sheet through the same callback as the collapse button.
    BackHandler(onBack = onDismiss)
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { translationY = dragY.floatValue }
            .background(panelBg),
    ) {
        // Every child without its own color or tint draws in white.
        CompositionLocalProvider(LocalContentColor provides Color.White) {
            Column(
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 24.dp),
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .pointerInput(Unit, remember { DragDismissGesture(onDismiss, dragY) }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onDismiss) { Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "收起") }
                    Spacer(Modifier.weight(1f))
                    // This flag and showJam only mount their sheets at the bottom of the Box. Each
                    // sheet's closing callback clears its flag again.
                    TextButton(onClick = { showListenTogether = true }) { Text("一起听", color = Color.White) }
                    TextButton(onClick = { showJam = true }) { Text("Jam", color = Color.White) }
                    IconButton(onClick = { moreVisible.value = true }) { Icon(Icons.Rounded.MoreHoriz, contentDescription = "更多") }
                }
                // weight(1f) gives this slot whatever height the fixed rows leave, so the square
                // artwork shrinks to fit on short screens.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // With no track the artwork slot shows even when showLyrics is true; the flag
                    // is kept for the next track.
                    if (showLyrics && track != null) {
                        // The position is passed anew on every state update, and that is what
                        // moves the lyrics along.
                        LyricsPanel(vm, track, state.positionMs, accent, Modifier.fillMaxSize())
                    } else {
                        // The hero animation flies to these bounds and draws the artwork until it lands.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .aspectRatio(1f)
                                .onGloballyPositioned { onArtworkBounds(it.boundsInRoot()) }
                                .graphicsLayer { alpha = if (artworkHeroActive) 0f else 1f }
                                .clip(RoundedCornerShape(20.dp))
                                .background(lerp(panelBg, Color.White, 0.12f)),
                        ) { AlbumArtworkStageSlot(this)(art) }
                    }
                }
                // Title, favorite, spectrum and output line appear only with a current track. The
                // controls below are always shown.
                if (track != null) {
                    Spacer(Modifier.height(16.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(track.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The artist tap passes an online artist id only when onlineArtists
                            // holds exactly one entry. With none or several, singleOrNull yields
                            // null.
                            Text(
                                track.artist,
                                color = Color.White.copy(alpha = 0.72f),
                                maxLines = 1,
                                modifier = Modifier.clickable { onArtistClick(track.artist, state.onlineArtists.singleOrNull()?.id) },
                            )
                            // The album tap passes the album artist, or the track artist when the
                            // album artist is blank.
                            Text(
                                track.album,
                                color = Color.White.copy(alpha = 0.56f),
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                modifier = Modifier.clickable { onAlbumClick(track.album, track.albumArtist.ifBlank { track.artist }) },
                            )
                        }
                        // The toggle negates the favorite flag from this composition's state, and
                        // the icon and description follow the same flag.
                        IconButton(onClick = { vm.playback.setFavorite(!state.favorite) }) {
                            if (state.favorite) Icon(Icons.Rounded.Favorite, contentDescription = "取消喜欢")
                            else Icon(Icons.Rounded.FavoriteBorder, contentDescription = "喜欢")
                        }
                    }
                    // The factory runs once per view and has no update block. The view gets a
                    // lambda that reads the visualizer spectrum each time it is called, so values
                    // come from the service, not from recomposition.
                    AndroidView(
                        factory = { SpectrumGlView(it) { ServiceLocator.visualizer.spectrum.value } },
                        modifier = Modifier.fillMaxWidth().height(36.dp),
                    )
                    // OutputLine reads the track again from state and returns early if there is
                    // none.
                    OutputLine(state)
                }
                // These callbacks are remembered per vm, so the controls get stable instances
                // across position updates. onShuffle is rebuilt each time because it captures
                // state.shuffle.
                NowPlayingControls(
                    state = state,
                    accent = accent,
                    onSeek = remember(vm) { SeekToPlayer(vm) },
                    onToggle = remember(vm) { TogglePlayback(vm) },
                    onPrevious = remember(vm) { PreviousTrack(vm) },
                    onNext = remember(vm) { NextTrack(vm) },
                    onShuffle = { vm.playback.setShuffle(!state.shuffle) },
                    onRepeat = remember(vm) { CycleRepeatMode(vm.playback) },
                )
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { showLyrics = !showLyrics }) {
                        // The icon is dimmed to 55% while lyrics are hidden and fully opaque while
                        // they show.
                        Icon(Icons.Rounded.Lyrics, contentDescription = "歌词", tint = Color.White.copy(alpha = if (showLyrics) 1f else 0.55f))
                    }
                    // The method reference is bound to the current vm.playback and is passed as
                    // the button's only action.
                    AbLoopButton(abLoop, vm.playback::abLoopAction)
                    IconButton(onClick = { queueVisible.value = true }) { Icon(Icons.Rounded.QueueMusic, contentDescription = "播放队列") }
                    IconButton(onClick = { equalizerVisible.value = true }) { Icon(Icons.Rounded.Equalizer, contentDescription = "均衡器") }
                }
            }
        }
        // The drawers follow the Column in the Box, so when open they draw above the player
        // content.
        QueueDrawer(vm, accent, queueVisible)
        EqualizerDrawer(vm, accent, equalizerVisible)
        // The more drawer's trailing action switches to lyrics and asks the online lyrics source
        // for alternatives.
        PlayerMoreDrawer(vm, accent, moreVisible) {
            showLyrics = true
            vm.onlineLyrics.searchAlternatives()
        }
        // Each sheet stays in composition only while its flag is true.
        if (showJam) CydarioJamSheet(vm, accent) { showJam = false }
        if (showListenTogether) ListenTogetherSheet(vm, accent) { showListenTogether = false }
    }
}

/** Seek bar with the times, then shuffle, previous, play/pause, next and repeat. */
@Composable
private fun NowPlayingControls(
    state: PlaybackUiState,
    accent: Color,
    onSeek: (Long) -> Unit,
    onToggle: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onShuffle: () -> Unit,
    onRepeat: () -> Unit,
) {
    // While the thumb is dragged it shows the dragged place; the seek happens on release.
    var dragging by remember { mutableStateOf<Float?>(null) }
    // A negative (unknown) duration is clamped to 0. That disables the slider and pins the
    // fraction at 0.
    val duration = state.durationMs.coerceAtLeast(0L)
    // While dragging, the thumb follows the finger; otherwise it follows the position. Example: 90
    // 000 ms of 180 000 ms gives 0.5, and positions past the end are clamped to 1.
    val fraction = dragging ?: if (duration > 0) (state.positionMs.toFloat() / duration).coerceIn(0f, 1f) else 0f
    // Seeking happens once, on release, at fraction × duration; for example, 0.25 × 200 000 ms
    // seeks to 50 000 ms. Clearing dragging afterwards hands the thumb back to playback.
    Slider(
        value = fraction,
        onValueChange = { dragging = it },
        onValueChangeFinished = {
            dragging?.let { onSeek((it * duration).toLong()) }
            dragging = null
        },
        enabled = duration > 0,
        colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = lerp(accent, Color.White, 0.4f)),
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = "进度" },
    )
    Row(Modifier.fillMaxWidth()) {
        // The elapsed time is computed from the fraction, so it tracks the thumb while dragging,
        // not only the playing position.
        Text((fraction * duration).toLong().formatDuration(), style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.weight(1f))
        Text(duration.formatDuration(), style = MaterialTheme.typography.labelSmall)
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onShuffle) {
            Icon(Icons.Rounded.Shuffle, contentDescription = if (state.shuffle) "随机播放：开" else "随机播放：关", tint = Color.White.copy(alpha = if (state.shuffle) 1f else 0.45f))
        }
        IconButton(onClick = onPrevious) { Icon(Icons.Rounded.SkipPrevious, contentDescription = "上一首", Modifier.size(36.dp)) }
        IconButton(onClick = onToggle, modifier = Modifier.size(72.dp)) {
            if (state.isPlaying) Icon(Icons.Rounded.Pause, contentDescription = "暂停", Modifier.size(56.dp))
            else Icon(Icons.Rounded.PlayArrow, contentDescription = "播放", Modifier.size(56.dp))
        }
        IconButton(onClick = onNext) { Icon(Icons.Rounded.SkipNext, contentDescription = "下一首", Modifier.size(36.dp)) }
        IconButton(onClick = onRepeat) {
            // Modes other than one and all, such as REPEAT_MODE_OFF, show the plain repeat icon
            // dimmed to 45%.
            when (state.repeat) {
                Player.REPEAT_MODE_ONE -> Icon(Icons.Rounded.RepeatOne, contentDescription = "单曲循环")
                Player.REPEAT_MODE_ALL -> Icon(Icons.Rounded.Repeat, contentDescription = "列表循环")
                else -> Icon(Icons.Rounded.Repeat, contentDescription = "顺序播放", tint = Color.White.copy(alpha = 0.45f))
            }
        }
    }
}

/** One button walks the loop: set A, set B (the loop starts), clear; its label shows the points. */
@Composable
private fun AbLoopButton(abLoop: AbLoopState, onAction: () -> Unit) {
    // A negative aMs means no point is set. A non-negative aMs without enabled means A is set and
    // B is awaited, and enabled shows both points.
    val label = when {
        abLoop.enabled -> "A-B ${abLoop.aMs.formatDuration()}–${abLoop.bMs.formatDuration()}"
        abLoop.aMs >= 0 -> "A ${abLoop.aMs.formatDuration()} · B?"
        else -> "A-B"
    }
    TextButton(onClick = onAction) {
        // The label is dimmed only in the idle state, with no point set and no loop running.
        Text(label, color = Color.White.copy(alpha = if (abLoop.enabled || abLoop.aMs >= 0) 1f else 0.55f))
    }
}

/** The output device (kept current by a device callback) and the playing format. */
@Composable
private fun OutputLine(state: PlaybackUiState) {
    val track = state.currentTrack ?: return
    val context = LocalContext.current
    // The AudioManager is looked up once; context is not a remember key.
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // The default speaker entry shows until the first refresh or callback replaces it.
    val output = remember { mutableStateOf(OutputInfo("扬声器", Icons.Rounded.Speaker)) }
    // The current device is read immediately because the callback only reports later changes. The
    // returned disposable is the effect's cleanup and runs when OutputLine leaves composition.
    DisposableEffect(audioManager) {
        refreshCurrentOutputDevice(audioManager, output)
        val callback = OutputDeviceCallback(audioManager, output)
        audioManager.registerAudioDeviceCallback(callback, null)
        OutputDeviceDisposable(audioManager, callback)
    }
    // Online streams are not probed; their line shows the quality in use.
    val online = state.mediaSource == MediaSource.Netease
    // The probe reruns whenever the track id or the online flag changes. produceState keeps the
    // previous value until the new probe assigns one, and online tracks get null without probing.
    val technicalInfo by produceState<AudioTechnicalInfo?>(null, track.id, online) {
        value = if (online) null else probeAudioTechnicalInfo(context, track)
    }
    // Online playback shows the quality label in use; local tracks show a summary built from the
    // track and the probed info.
    val format = if (online) state.onlineQuality.label else audioInfoSummary(track, technicalInfo)
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(output.value.icon, contentDescription = null, Modifier.size(16.dp), tint = Color.White.copy(alpha = 0.6f))
        Spacer(Modifier.width(6.dp))
        // Blank parts are dropped before joining, so an empty format shows just the device name
        // with no dangling separator.
        Text(
            listOf(output.value.name, format).filter { it.isNotBlank() }.joinToString(" · "),
            color = Color.White.copy(alpha = 0.6f),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
