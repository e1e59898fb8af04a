package com.cydario.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.components.PlayerBar
import com.cydario.music.ui.navigation.Route
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.hazeEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun navigateTopLevel(
    scope: CoroutineScope,
    pageTransitionRunning: MutableState<Boolean>,
    pageTransitionVeil: Animatable<Float, AnimationVector1D>,
    transitionIn: CubicBezierEasing,
    currentRoute: String?,
    navController: NavHostController,
    transitionOut: CubicBezierEasing,
    route: Route
) {
    // A tap that arrives while a transition is running is dropped, not queued.
    if (pageTransitionRunning.value) return
    scope.launch {
        pageTransitionRunning.value = true
        try {
            pageTransitionVeil.animateTo(1f, tween(96, easing = transitionIn))

            // If the target is already on the back stack, pop back to it instead of pushing a
            // second copy. For the current route the `&&` short-circuits, so nothing is popped.
            val poppedToExisting = currentRoute != route.route &&
                    navController.popBackStack(route.route, inclusive = false)

            if (!poppedToExisting) {
                navController.navigate(route.route) {
                    if (currentRoute == route.route) {
                        // Reselecting the current page replaces it with a fresh instance.
                        popUpTo(route.route) { inclusive = true }
                    } else {
                        // Any other target trims the stack to Home and drops the saved state,
                        // leaving Home plus one top-level page.
                        popUpTo(Route.Home.route) { saveState = false }
                    }
                    launchSingleTop = true
                    restoreState = false
                }
            }

            // Leave roughly one covered frame for the destination to commit
            // before the veil is removed.
            delay(16)
            pageTransitionVeil.animateTo(0f, tween(190, easing = transitionOut))
        } finally {
            pageTransitionRunning.value = false
            if (pageTransitionVeil.value != 0f) pageTransitionVeil.snapTo(0f)
        }
    }
}

@Composable
private fun MiniPlayerIsland(
    vm: AppViewModel,
    showNowPlaying: Boolean,
    hazeState: HazeState,
    glassStyle: HazeStyle,
    onArtworkBoundsChanged: (Rect) -> Unit,
    hideArtwork: Boolean,
    onOpen: () -> Unit
) {
    val state by vm.playback.state.collectAsStateWithLifecycle()
    // Nothing is shown until a track is loaded.
    if (state.currentTrack == null) return
    // Quick tween out while Now Playing is shown, spring back otherwise.
    val rise by animateFloatAsState(
        targetValue = if (showNowPlaying) 0f else 1f,
        animationSpec = if (showNowPlaying)
            tween(180, easing = CubicBezierEasing(0.4f, 0f, 1f, 1f))
        else
            spring(dampingRatio = 0.76f, stiffness = 400f),
        label = "mini-player-rise-reveal"
    )
    val riseDistance = with(LocalDensity.current) { 30.dp.toPx() }
    val shape = RoundedCornerShape(24.dp)
    PlayerBar(
        state = state,
        onOpen = onOpen,
        onToggle = remember(vm) { vm::toggle },
        onPrevious = remember(vm) { { vm.playback.previous() } },
        onNext = remember(vm) { { vm.playback.next() } },
        onArtworkBounds = onArtworkBoundsChanged,
        artworkAlpha = if (hideArtwork) 0f else 1f,
        modifier = Modifier
            .graphicsLayer {
                // With rise = 0 the bar sits 30dp lower at 0.975 scale and is invisible. With rise
                // = 1 it rests in place. The spring can overshoot past 1, so alpha and lerp clamp,
                // but translation does not.
                translationY = riseDistance * (1f - rise)
                scaleX = lerp(0.975f, 1f, rise)
                scaleY = lerp(0.975f, 1f, rise)
                alpha = rise.coerceIn(0f, 1f)
            }
            .clip(shape)
            .hazeEffect(hazeState, glassStyle)
    )
}

private fun lerp(start: Float, stop: Float, fraction: Float): Float =
    start + (stop - start) * fraction.coerceIn(0f, 1f)
