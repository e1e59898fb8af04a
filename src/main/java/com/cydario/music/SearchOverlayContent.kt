package com.cydario.music

import android.net.Uri
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.navigation.Route
import com.cydario.music.ui.screens.SearchScreen
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.hazeEffect

/** Search overlay over a dimmed backdrop; tapping the backdrop closes the search. */
@Composable
fun AnimatedVisibilityScope.SearchOverlayContent(
    model: AppViewModel,
    controller: NavHostController,
    isLandscape: Boolean,
    hazeState: HazeState,
    style: HazeStyle,
    showSearch: MutableState<Boolean>,
    playerOnlineArtistDetail: MutableState<Pair<String, String>?>,
    playerOnlineAlbumDetail: MutableState<Pair<String, String>?>,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Remembered so the source survives recomposition; with no indication, a backdrop tap
        // closes the search without a ripple.
        val dismissSource = remember { MutableInteractionSource() }
        // Drawn first so the search panel lies above it; only taps that reach the backdrop close
        // the search.
        Box(
            Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = 0.14f))
                .clickable(interactionSource = dismissSource, indication = null) { showSearch.value = false },
        )

        val searchShape = RoundedCornerShape(26.dp)
        // Extra gap below the status bar inset, smaller in landscape.
        val topClearance = if (isLandscape) 10.dp else 28.dp
        // Online results only set detail state, while resolved ones navigate, with the lambdas
        // kept until the controller changes. Names are URI-encoded so spaces, slashes or
        // ampersands cannot split the route, e.g. "AC/DC" becomes "AC%2FDC". Clip comes before
        // hazeEffect so the blur stays inside the rounded shape.
        SearchScreen(
            model = model,
            onOpenLibrary = { showSearch.value = false },
            onOpenOnlineArtist = { artist -> playerOnlineArtistDetail.value = artist.id to artist.name },
            onOpenOnlineAlbum = { album -> playerOnlineAlbumDetail.value = album.id to album.name },
            onOpenResolvedArtist = remember(controller) {
                { artistName ->
                    controller.navigate(Route.Artist.route.replace("{artist}", Uri.encode(artistName)))
                }
            },
            onOpenResolvedAlbum = remember(controller) {
                { albumName, artistName ->
                    controller.navigate("album?album=${Uri.encode(albumName)}&artist=${Uri.encode(artistName)}")
                }
            },
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                .padding(top = topClearance)
                .clip(searchShape)
                .hazeEffect(hazeState, style),
        )
    }
}
