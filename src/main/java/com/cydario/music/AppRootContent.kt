package com.cydario.music

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.navigation.Route
import kotlinx.coroutines.CoroutineScope

/**
 * Lays out the optional sidebar and the page host side by side; the sidebar appears only when
 * useSidebar is true.
 */
@Composable
private fun AppRootContent(
    padding: PaddingValues,
    useSidebar: Boolean,
    currentRoute: String,
    scope: CoroutineScope,
    pageTransitionVeil: Animatable<Float, AnimationVector1D>,
    navController: NavHostController,
    vm: AppViewModel,
    showSearch: MutableState<Boolean>,
    pageTransitionRunning: MutableState<Boolean>,
    veilInEasing: CubicBezierEasing,
    veilOutEasing: CubicBezierEasing,
    showHomeMenu: MutableState<Boolean>,
) {
    // Only the top of the scaffold padding is applied here. The horizontal safe-drawing insets
    // keep the sidebar and pages clear of side cutouts and system bars.
    Row(
        modifier = Modifier
            .padding(top = padding.calculateTopPadding())
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (useSidebar) {
            // Keyed on currentRoute so navigateTopLevel always receives the route being shown now,
            // not the one captured on first composition.
            val onNavigate = remember(scope, pageTransitionVeil, currentRoute, navController) {
                { route: Route ->
                    // The search entry opens the search overlay instead of navigating
                    if (route.route == Route.Search.route) {
                        showSearch.value = true
                    } else {
                        navigateTopLevel(
                            scope = scope,
                            pageTransitionRunning = pageTransitionRunning,
                            pageTransitionVeil = pageTransitionVeil,
                            veilInEasing = veilInEasing,
                            currentRoute = currentRoute,
                            navController = navController,
                            veilOutEasing = veilOutEasing,
                            route = route
                        )
                    }
                }
            }

            AppleMusicSidebar(
                selectedRoute = currentRoute,
                onNavigate = onNavigate
            )
        }
        // All NavHost transitions are None, so the only visible page change is the veil that
        // navigateTopLevel animates. Each transition lambda is remembered so recomposition passes
        // the same instances.
        NavHost(
            navController = navController,
            startDestination = Route.Home.route,
            modifier = Modifier.weight(1f),
            enterTransition = remember { { EnterTransition.None } },
            exitTransition = remember { { ExitTransition.None } },
            popEnterTransition = remember { { EnterTransition.None } },
            popExitTransition = remember { { ExitTransition.None } },
        ) {
            composable(Route.Home.route) {
                homeContent(vm, showSearch, showHomeMenu)
            }
            composable(Route.Library.route) {
                libraryContent(vm, navController, showSearch)
            }
            composable(Route.Folders.route) {
                foldersContent(vm, navController)
            }
            composable(Route.Playlists.route) {
                playlistsContent(vm, navController)
            }
            composable(Route.Settings.route) {
                settingsContent(vm, navController)
            }
            composable(Route.Equalizer.route) {
                equalizerContent(vm, navController)
            }
            // Both album and artist default to an empty string, so this route resolves even when
            // either is absent. The arguments of the routes below have no default.
            composable(
                Route.Album.route,
                arguments = listOf(
                    navArgument("album") { type = NavType.StringType; defaultValue = "" },
                    navArgument("artist") { type = NavType.StringType; defaultValue = "" },
                )
            ) {
                albumContent(vm, navController)
            }
            composable(
                Route.Artist.route,
                arguments = listOf(navArgument("artist") { type = NavType.StringType })
            ) {
                artistContent(vm, navController)
            }
            composable(
                Route.FolderTracks.route,
                arguments = listOf(navArgument("folder") { type = NavType.StringType })
            ) {
                folderTracksContent(vm, navController)
            }
            // The id is parsed as a Long, so the path segment must be numeric.
            composable(
                Route.PlaylistDetail.route,
                arguments = listOf(navArgument("id") { type = NavType.LongType })
            ) {
                playlistDetailContent(vm, navController)
            }
            composable(
                Route.Browse.route,
                arguments = listOf(navArgument("tree") { type = NavType.StringType })
            ) {
                browseContent(vm, navController)
            }
        }
    }
}
