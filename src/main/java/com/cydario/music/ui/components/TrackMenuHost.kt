/*
 * Draws a floating, blurred-glass menu for a track on top of the screen, placed next to an anchor
 * rectangle given in pixels. A TrackMenuHostState holds the current request and whether it is
 * visible; the overlay reads both, draws nothing without a request, and otherwise fades in a
 * full-screen layer with a tap-to-dismiss backdrop and a column of rows. trackMenuRequest builds a
 * request whose rows are all custom actions made from the view model and track. Every row
 * dismisses the host before running its own callback.
 */
package com.cydario.music.ui.components

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.PlaylistRemove
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.screens.AddToPlaylistAction
import com.cydario.music.ui.screens.AddToQueueAction
import com.cydario.music.ui.screens.DeleteFileAction
import com.cydario.music.util.shareTrackFile
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect

/**
 * Defaults to null when no provider is present, so readers must handle a missing host; being
 * static, a new value recomposes the whole provided subtree.
 */
val LocalTrackMenuHostState = staticCompositionLocalOf<TrackMenuHostState?> { null }

/**
 * The menu of one local track anchored at [anchor]: add to the queue, add to a playlist, remove
 * from the playlist shown (only when [onRemoveFromPlaylist] is given), delete the file, share it.
 */
fun trackMenuRequest(
    vm: AppViewModel,
    track: Track,
    anchor: IntRect,
    context: Context,
    onRemoveFromPlaylist: (() -> Unit)? = null,
) = TrackMenuRequest(
    anchor = anchor,
    // Custom actions replace the built-in rows, so each of the menu's actions is given as one.
    customActions = listOfNotNull(
        TrackMenuAction("添加到播放队列", Icons.Rounded.QueueMusic, AddToQueueAction(vm, track)),
        TrackMenuAction("添加到播放列表", Icons.AutoMirrored.Rounded.PlaylistAdd, AddToPlaylistAction(vm, track)),
        onRemoveFromPlaylist?.let { TrackMenuAction("移出此播放列表", Icons.Rounded.PlaylistRemove, it) },
        TrackMenuAction("删除音频文件", Icons.Rounded.DeleteOutline, DeleteFileAction(vm, track)),
        TrackMenuAction("分享歌曲文件", Icons.Rounded.Share) { shareTrackFile(context, track) },
    ),
)

/**
 * Call this after the content that hazeState samples, so the blur has something behind the menu.
 * Layout is computed in pixels against the overlay's own constraints, so the anchor is expected in
 * that same space.
 */
@Composable
fun TrackMenuOverlay(
    hostState: TrackMenuHostState,
    hazeState: HazeState,
) {
    // The fallback tint (alpha 0.82) is far more opaque than the normal tint (0.30), keeping text
    // readable where the blur is not drawn.
    val neutralGlassStyle = HazeStyle(
        backgroundColor = MaterialTheme.colorScheme.surface,
        tints = listOf(HazeTint(MaterialTheme.colorScheme.surface.copy(alpha = 0.30f))),
        blurRadius = 44.dp,
        noiseFactor = 0.045f,
        fallbackTint = HazeTint(MaterialTheme.colorScheme.surface.copy(alpha = 0.82f)),
    )
    // Runs before the early return so the animation keeps its state across requests; opening takes
    // 220 ms and closing 160 ms.
    val menuProgress by animateFloatAsState(
        targetValue = if (hostState.visible) 1f else 0f,
        animationSpec = tween(durationMillis = if (hostState.visible) 220 else 160),
        label = "track-menu-corner-progress",
    )
    // With no request nothing is drawn, even while visible is true.
    val request = hostState.request ?: return
    // Custom actions replace the built-in ones; otherwise only the provided callbacks get a row.
    val itemCount = request.customActions.takeIf { it.isNotEmpty() }?.size ?: listOf(
        request.onAddToPlaylist,
        request.onRemoveFromPlaylist,
        request.onDeleteFile,
        request.onShareFile,
    ).count { it != null }
    val menuWidth = 216.dp
    // Each row is 48dp tall and the column has 6dp padding above and below, so five rows give 5 *
    // 48 + 12 = 252dp. This must change if the row height or padding does.
    val menuHeight = (itemCount * 48 + 12).dp
    val density = LocalDensity.current

    AnimatedVisibility(
        visible = hostState.visible,
        modifier = Modifier
            .fillMaxSize()
            .zIndex(100f),
        enter = fadeIn(tween(120)),
        exit = fadeOut(tween(150)),
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // At density 3, the 216dp width becomes 648px. With an anchor right edge of 1000, a
            // 1080px screen and a 30px margin, x = 1000 - 648 = 352, which lies inside [30, 402].
            val menuWidthPx = with(density) { menuWidth.roundToPx() }
            val menuHeightPx = with(density) { menuHeight.roundToPx() }
            // Screen margin in px, the same space as anchor and constraints. The upper bound is
            // floored at screenMarginPx so coerceIn never gets max < min when the screen is
            // narrower than the menu plus both margins. In that case the menu pins to the left
            // margin.
            val screenMarginPx = with(density) { 10.dp.roundToPx() }
            // Right-align the menu with the anchor, kept inside the screen margins.
            val x = (request.anchor.right - menuWidthPx).coerceIn(
                screenMarginPx,
                (constraints.maxWidth - menuWidthPx - screenMarginPx).coerceAtLeast(screenMarginPx),
            )
            // Kept the same in both directions so the menu sits 4dp from the anchor whether it
            // opens below or above.
            val anchorGapPx = with(density) { 4.dp.roundToPx() }
            val belowY = request.anchor.bottom + anchorGapPx
            // Open below the anchor when it fits, otherwise above it.
            val y = if (belowY + menuHeightPx <= constraints.maxHeight - screenMarginPx) {
                belowY
            } else {
                (request.anchor.top - menuHeightPx - anchorGapPx).coerceAtLeast(screenMarginPx)
            }

            // A transparent backdrop with no ripple that closes the menu on any tap outside it. It
            // comes before the Column, so the menu is drawn on top of it and gets its own taps
            // first.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = hostState::dismiss,
                    ),
            )
            Column(
                modifier = Modifier
                    .offset { IntOffset(x, y) }
                    .width(menuWidth)
                    .graphicsLayer {
                        // Scale grows from 0.76 to 1 as progress goes from 0 to 1.
                        val scale = 0.76f + 0.24f * menuProgress
                        scaleX = scale
                        scaleY = scale
                        alpha = menuProgress
                        // At progress 0 the menu sits 14dp to the right and 12dp off vertically,
                        // so it slides in toward its place next to the anchor.
                        translationX = 14.dp.toPx() * (1f - menuProgress)
                        // Repeats the test used to choose y and must stay identical to it;
                        // otherwise the menu would grow from the wrong edge.
                        val anchoredAbove = belowY + menuHeightPx > constraints.maxHeight - screenMarginPx
                        translationY = (if (anchoredAbove) 12.dp.toPx() else (-12).dp.toPx()) * (1f - menuProgress)
                        // The origin is the right edge, matching the right alignment with the
                        // anchor, at the bottom when the menu opens above and at the top when it
                        // opens below.
                        transformOrigin = TransformOrigin(1f, if (anchoredAbove) 1f else 0f)
                    }
                    .clip(RoundedCornerShape(20.dp))
                    .hazeEffect(hazeState, style = neutralGlassStyle)
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                            MaterialTheme.colorScheme.surface.copy(alpha = 0.18f),
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.12f),
                            MaterialTheme.colorScheme.surface.copy(alpha = 0.10f),
                            ),
                        ),
                    )
                    .border(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.16f),
                        shape = RoundedCornerShape(20.dp),
                    )
                    .padding(6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Dismissal starts before the action runs, so the menu is already closing when the
                // action takes effect.
                request.customActions.forEach { action ->
                    TrackGlassMenuRow(action.label, action.icon) {
                        hostState.dismiss()
                        action.onClick()
                    }
                }
                // Built-in rows appear only without custom actions, in a fixed order, one for each
                // callback that is not null; this matches the row count used for the height.
                if (request.customActions.isEmpty()) {
                    request.onAddToPlaylist?.let {
                        TrackGlassMenuRow("添加到播放列表", Icons.AutoMirrored.Rounded.PlaylistAdd) { hostState.dismiss(); it() }
                    }
                    request.onRemoveFromPlaylist?.let {
                        TrackGlassMenuRow("移出此播放列表", Icons.Rounded.PlaylistRemove) { hostState.dismiss(); it() }
                    }
                    request.onDeleteFile?.let {
                        TrackGlassMenuRow("删除音频文件", Icons.Rounded.DeleteOutline) { hostState.dismiss(); it() }
                    }
                    request.onShareFile?.let {
                        TrackGlassMenuRow("分享歌曲文件", Icons.Rounded.Share) { hostState.dismiss(); it() }
                    }
                }
            }
        }
    }
}

/**
 * One 48dp menu row with an icon and a label; its height is the one assumed by the menu height
 * formula.
 */
@Composable
private fun TrackGlassMenuRow(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    // Clipping comes before clickable so the press ripple follows the rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(15.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the label text beside the icon already names the action.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(21.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.width(11.dp))
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
