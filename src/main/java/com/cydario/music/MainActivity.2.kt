package com.cydario.music

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.plus
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import coil.compose.SubcomposeAsyncImage
import com.cydario.music.data.model.MediaSource
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.components.AddToPlaylistDialog
import com.cydario.music.ui.components.HomeMenu
import com.cydario.music.ui.components.LocalFloatingIslandClearance
import com.cydario.music.ui.components.LocalNowPlayingTrackId
import com.cydario.music.ui.components.LocalTrackMenuHostState
import com.cydario.music.ui.components.MiniPlayer
import com.cydario.music.ui.components.TrackMenuHostState
import com.cydario.music.ui.components.TrackMenuOverlay
import com.cydario.music.ui.components.rememberAlbumArt
import com.cydario.music.ui.navigation.Route
import com.cydario.music.ui.screens.AlbumDetailScreen
import com.cydario.music.ui.screens.ArtistDetailScreen
import com.cydario.music.ui.screens.HomeScreen
import com.cydario.music.ui.screens.LibraryScreen
import com.cydario.music.ui.screens.NowPlayingSheet
import com.cydario.music.ui.screens.PlaylistDetailScreen
import com.cydario.music.ui.screens.PlaylistsScreen
import com.cydario.music.ui.screens.SearchScreen
import com.cydario.music.ui.screens.SettingsScreen
import com.cydario.music.ui.screens.SourceAlbumDetailScreen
import com.cydario.music.ui.screens.SourceArtistDetailScreen
import com.cydario.music.ui.screens.SourceRemoteAlbumDetailScreen
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Order sets both the tab indices used by the bottom indicator and the rail order.
 */
val tabRoutes = listOf(Route.Home, Route.Library, Route.Playlists, Route.Settings)
private val sidebarRoutes = tabRoutes

@Composable
fun AppRoot(vm: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val imeInsets = WindowInsets.ime
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Windows at least 700 dp wide use the navigation rail instead of the bottom bar.
    val useSidebar = configuration.screenWidthDp >= 700
    // The bottom bar shows only without the sidebar, and only on one of the four tab routes.
    // Detail routes hide it.
    val showBottomBar = !useSidebar && currentRoute in tabRoutes.map { it.route }
    var permissionAsked by remember { mutableStateOf(false) }
    var showNowPlaying by remember { mutableStateOf(false) }
    var miniArtworkBounds by remember { mutableStateOf<Rect?>(null) }
    var playerArtworkBounds by remember { mutableStateOf<Rect?>(null) }
    var artworkHeroActive by remember { mutableStateOf(false) }
    // Starts at 1 so an idle overlay would sit at the end position. Every hero snaps it to 0
    // before flying back to 1.
    val artworkHeroProgress = remember { Animatable(1f) }
    var playerArtistDetail by remember { mutableStateOf<String?>(null) }
    var playerAlbumDetail by remember { mutableStateOf<Pair<String, String>?>(null) }
    var playerOnlineArtistDetail by remember { mutableStateOf<Pair<String, String>?>(null) }
    var playerOnlineAlbumDetail by remember { mutableStateOf<Pair<String, String>?>(null) }
    val playerDetailActive = playerArtistDetail != null ||
        playerAlbumDetail != null ||
        playerOnlineArtistDetail != null ||
        playerOnlineAlbumDetail != null
    // True while the player is open on top of a detail page. The detail target is kept, so it
    // reappears when the player closes.
    var hidePlayerDetailForNowPlaying by remember { mutableStateOf(false) }
    val showPlayerDetail = playerDetailActive && !hidePlayerDetailForNowPlaying
    var showSearch by remember { mutableStateOf(false) }
    var showHomeMenu by remember { mutableStateOf(false) }
    var pageTransitionRunning by remember { mutableStateOf(false) }
    var legacyDeleteRetry by remember { mutableStateOf(false) }
    var queueFeedbackMessage by remember { mutableStateOf("") }
    var queueFeedbackVisible by remember { mutableStateOf(false) }
    val trackMenuHostState = remember { TrackMenuHostState() }
    val trackToAddToPlaylist by vm.trackToAddToPlaylist.collectAsStateWithLifecycle()
    val trackToDelete by vm.trackToDelete.collectAsStateWithLifecycle()
    val themeMode by vm.themeMode.collectAsStateWithLifecycle()
    val nowPlayingTrackId by vm.playback.state
        .map { it.nowPlayingTrackId }
        .distinctUntilChanged()
        .collectAsStateWithLifecycle(initialValue = null)
    val heroTrack by vm.playback.state
        .map { it.track }
        .distinctUntilChanged()
        .collectAsStateWithLifecycle(initialValue = null)
    val heroArtworkUri = rememberAlbumArt(heroTrack)
    val systemNavigationBottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Bottom space that content must leave for floating UI, plus the system navigation inset. For
    // example, with the bar and mini-player both showing and a 24 dp inset, it comes to 182 dp.
    val liveFloatingIslandClearance = systemNavigationBottomInset + when {
        showBottomBar && nowPlayingTrackId != null -> 158.dp
        showBottomBar -> 86.dp
        nowPlayingTrackId != null -> 84.dp
        else -> 4.dp
    }

    // At most one detail target is set at a time, because the show helpers below clear the others
    // first.
    fun clearPlayerDetailTargets() {
        playerArtistDetail = null
        playerAlbumDetail = null
        playerOnlineArtistDetail = null
        playerOnlineAlbumDetail = null
    }

    // Each show helper also un-hides the detail and stops any running hero flight. That way the
    // new page is not left behind the player.
    fun showLocalArtistDetail(artist: String) {
        clearPlayerDetailTargets()
        playerArtistDetail = artist
        hidePlayerDetailForNowPlaying = false
        artworkHeroActive = false
    }

    fun showLocalAlbumDetail(album: String, albumArtist: String) {
        clearPlayerDetailTargets()
        playerAlbumDetail = album to albumArtist
        hidePlayerDetailForNowPlaying = false
        artworkHeroActive = false
    }

    fun showOnlineArtistDetail(artistId: String, artistName: String) {
        clearPlayerDetailTargets()
        playerOnlineArtistDetail = artistId to artistName
        hidePlayerDetailForNowPlaying = false
        artworkHeroActive = false
    }

    fun showOnlineAlbumDetail(albumId: String, albumName: String) {
        clearPlayerDetailTargets()
        playerOnlineAlbumDetail = albumId to albumName
        hidePlayerDetailForNowPlaying = false
        artworkHeroActive = false
    }

    // collectLatest cancels the pending delay when a new message arrives, so each message gets a
    // fresh 1.5 s window and the pill never blinks off between two quick messages.
    LaunchedEffect(vm) {
        vm.queueActionFeedback.collectLatest { message ->
            queueFeedbackMessage = message
            queueFeedbackVisible = true
            delay(1500L)
            queueFeedbackVisible = false
        }
    }

    // The home menu belongs to Home, so it closes on any other route.
    LaunchedEffect(currentRoute) {
        if (currentRoute != Route.Home.route) showHomeMenu = false
    }
    // The hero runs once per activation. Bounds are polled about once a frame, and if they never
    // arrive the loop ends only when artworkHeroActive changes and cancels this effect. Setting it
    // false at the end restarts the effect, which then returns at once.
    LaunchedEffect(artworkHeroActive) {
        if (!artworkHeroActive) return@LaunchedEffect
        // The hero can only fly once the player artwork has been measured.
        while (playerArtworkBounds == null) {
            delay(16L)
        }
        artworkHeroProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 410,
                easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f),
            ),
        )
        artworkHeroActive = false
    }

    // Only the audio read permission decides whether the library is loaded. A denied notification
    // permission is ignored here.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val granted = if (Build.VERSION.SDK_INT >= 33) {
            results[Manifest.permission.READ_MEDIA_AUDIO] == true
        } else {
            results[Manifest.permission.READ_EXTERNAL_STORAGE] == true
        }
        if (granted) scope.launch { vm.onPermissionGranted() }
    }

    // On success the delete is recorded and a toast is shown. A device rescan follows unless
    // legacyDeleteRetry is set, and the flag is cleared afterwards. Any other result code reports
    // the delete as failed.
    val deleteLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            vm.deleteSucceeded()
            Toast.makeText(context, context.getString(R.string.delete_success), Toast.LENGTH_SHORT).show()
            if (!legacyDeleteRetry) scope.launch { vm.scanDevice() }
            legacyDeleteRetry = false
        } else {
            vm.deleteFailed()
        }
    }

    // Asks only for permissions not yet granted, and launches nothing if all are held. On API 33
    // and up that means audio and notifications. Below 33 it means external storage.
    LaunchedEffect(Unit) {
        if (permissionAsked) return@LaunchedEffect
        permissionAsked = true
        // Only permissions whose check does not return PERMISSION_GRANTED stay in the list.
        val needed = buildList {
            if (Build.VERSION.SDK_INT >= 33) {
                add(Manifest.permission.READ_MEDIA_AUDIO)
                add(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        if (needed.isNotEmpty()) permissionLauncher.launch(needed.toTypedArray())
    }

    // One HazeState is shared. The Scaffold and the detail surfaces are its sources, and the
    // menus, island, tab bar, search and track menu blur them.
    val hazeState = remember {
        HazeState().apply {
            blurEnabled = true
        }
    }
    // fallbackTint is what Haze draws where it cannot blur, so it is kept near opaque for
    // legibility.
    val glassStyle = HazeStyle(
        backgroundColor = MaterialTheme.colorScheme.surface,
        tints = listOf(
            HazeTint(
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.28f),
            ),
            HazeTint(
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.055f),
            ),
        ),
        blurRadius = 44.dp,
        noiseFactor = 0.045f,
        fallbackTint = HazeTint(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)),
    )
    val islandGlassStyle = HazeStyle(
        backgroundColor = MaterialTheme.colorScheme.surface,
        tints = listOf(
            HazeTint(
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.3f),
            ),
        ),
        blurRadius = 44.dp,
        noiseFactor = 0.045f,
        fallbackTint = HazeTint(MaterialTheme.colorScheme.surface.copy(alpha = 0.86f)),
    )
    val pageTransitionVeil = remember { Animatable(0f) }
    val veilInEasing = remember { CubicBezierEasing(0.4f, 0f, 1f, 1f) }
    val veilOutEasing = remember { CubicBezierEasing(0.16f, 1f, 0.3f, 1f) }

    CompositionLocalProvider(
        LocalTrackMenuHostState provides trackMenuHostState,
        LocalNowPlayingTrackId provides nowPlayingTrackId,
        LocalFloatingIslandClearance provides liveFloatingIslandClearance,
    ) {
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            modifier = Modifier.fillMaxSize().hazeSource(hazeState),
        ) { padding ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                // The veil is fully opaque before navigate runs, so the page swap happens behind
                // it. The running flag stops a second tap from starting an overlapping sequence.
                if (useSidebar) {
                    NavigationRail {
                        sidebarRoutes.forEach { route ->
                            NavigationRailItem(
                                selected = currentRoute == route.route,
                                onClick = {
                                    if (currentRoute != route.route && !pageTransitionRunning) {
                                        scope.launch {
                                            pageTransitionRunning = true
                                            pageTransitionVeil.animateTo(1f, tween(easing = veilInEasing))
                                            // launchSingleTop stops repeated taps on one tab from
                                            // stacking duplicate entries.
                                            navController.navigate(route.route) { launchSingleTop = true }
                                            pageTransitionVeil.animateTo(0f, tween(easing = veilOutEasing))
                                            pageTransitionRunning = false
                                        }
                                    }
                                },
                                icon = { Icon(route.icon, contentDescription = route.label) },
                                label = { Text(route.label) },
                            )
                        }
                    }
                }

                // weight(1f) gives the pages whatever width the rail leaves.
                NavHost(
                    navController = navController,
                    startDestination = Route.Home.route,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                ) {
                    composable(Route.Home.route) {
                        HomeScreen(
                            vm = vm,
                            onOpenSearch = { showSearch = true },
                            onOpenMenu = { showHomeMenu = true },
                            onOpenPlaylist = { playlistId ->
                                navController.navigate(Route.PlaylistDetail.of(playlistId)) { launchSingleTop = true }
                            },
                        )
                    }
                    composable(Route.Library.route) {
                        LibraryScreen(
                            vm = vm,
                            onOpenPlaylist = { playlistId ->
                                navController.navigate(Route.PlaylistDetail.of(playlistId)) { launchSingleTop = true }
                            },
                        )
                    }
                    composable(Route.Playlists.route) {
                        PlaylistsScreen(
                            vm = vm,
                            onOpenPlaylist = { playlistId ->
                                navController.navigate(Route.PlaylistDetail.of(playlistId)) { launchSingleTop = true }
                            },
                        )
                    }
                    composable(Route.Settings.route) {
                        SettingsScreen(vm = vm)
                    }
                    composable(
                        route = Route.PlaylistDetail.route,
                        arguments = listOf(navArgument(Route.PlaylistDetail.ARG) { type = NavType.LongType }),
                    ) { backEntry ->
                        val id = backEntry.arguments?.getLong(Route.PlaylistDetail.ARG) ?: return@composable
                        PlaylistDetailScreen(
                            vm = vm,
                            id = id,
                            onBack = { navController.popBackStack() },
                        )
                    }
                    composable(
                        route = Route.AlbumDetail.route,
                        arguments = listOf(navArgument(Route.AlbumDetail.ARG_TITLE) { type = NavType.StringType }),
                    ) {
                        // A missing argument becomes an empty string, which Uri.decode keeps
                        // empty.
                        val title = Uri.decode(it.arguments?.getString(Route.AlbumDetail.ARG_TITLE).orEmpty())
                        AlbumDetailScreen(
                            vm = vm,
                            albumTitle = title,
                            onBack = { navController.popBackStack() },
                        )
                    }
                    composable(
                        route = Route.ArtistDetail.route,
                        arguments = listOf(navArgument(Route.ArtistDetail.ARG_ARTIST) { type = NavType.StringType }),
                    ) {
                        val artist = Uri.decode(it.arguments?.getString(Route.ArtistDetail.ARG_ARTIST).orEmpty())
                        ArtistDetailScreen(
                            vm = vm,
                            artist = artist,
                            onBack = { navController.popBackStack() },
                            onOpenAlbum = { title -> navController.navigate(Route.AlbumDetail.of(title)) { launchSingleTop = true } },
                        )
                    }
                    composable(
                        route = Route.SourceArtistDetail.route,
                        arguments = listOf(navArgument(Route.SourceArtistDetail.ARG_ID) { type = NavType.StringType }),
                    ) {
                        val artistId = Uri.decode(it.arguments?.getString(Route.SourceArtistDetail.ARG_ID).orEmpty())
                        SourceArtistDetailScreen(
                            vm = vm,
                            artistId = artistId,
                            onBack = { navController.popBackStack() },
                        )
                    }
                    composable(
                        route = Route.SourceAlbumDetail.route,
                        arguments = listOf(
                            navArgument(Route.SourceAlbumDetail.ARG_SOURCE) { type = NavType.StringType },
                            navArgument(Route.SourceAlbumDetail.ARG_ID) { type = NavType.StringType },
                        ),
                    ) {
                        SourceAlbumDetailScreen(
                            vm = vm,
                            onBack = { navController.popBackStack() },
                        )
                    }
                }
            }
        }

        // Veil drawn over the pages while switching tabs.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    alpha = pageTransitionVeil.value
                    // ModulateAlpha applies the veil's alpha while drawing, without an offscreen
                    // layer.
                    compositingStrategy = CompositingStrategy.ModulateAlpha
                }
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            MaterialTheme.colorScheme.surface,
                            MaterialTheme.colorScheme.surfaceVariant,
                        )
                    )
                )
        )

        Box(Modifier.fillMaxSize()) {
            AnimatedVisibility(
                visible = showHomeMenu,
                enter = fadeIn(animationSpec = tween(200)),
                exit = fadeOut(animationSpec = tween(200)),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) {
                            // A tap dismisses only when the same pointer goes down and up.
                            // waitForUpOrCancellation returns null for a cancelled gesture, so
                            // drags do not close the menu. requireUnconsumed = false lets the down
                            // count even if something already consumed it.
                            awaitEachGesture {
                                val down = awaitFirstDown(requireUnconsumed = false)
                                val up = waitForUpOrCancellation()
                                if (up?.id == down.id) showHomeMenu = false
                            }
                        },
                )
            }

            // Shape used for both clipping and the blur of the home menu.
            val menuShape = RoundedCornerShape(22.dp)
            AnimatedVisibility(
                visible = showHomeMenu,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                    .padding(top = 72.dp, end = 10.dp),
                enter = fadeIn(animationSpec = tween(210)) + scaleIn(
                    animationSpec = tween(230, easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)),
                    initialScale = 0.76f,
                    transformOrigin = TransformOrigin(1f, 0f),
                ),
                exit = fadeOut(animationSpec = tween(190)) + scaleOut(
                    animationSpec = tween(200, easing = CubicBezierEasing(0.4f, 0f, 1f, 1f)),
                    targetScale = 0.82f,
                    transformOrigin = TransformOrigin(1f, 0f),
                ),
            ) {
                HomeMenu(
                    vm = vm,
                    themeMode = themeMode,
                    onDismiss = { showHomeMenu = false },
                    modifier = Modifier
                        .clip(menuShape)
                        .hazeEffect(state = hazeState, style = glassStyle),
                )
            }
        }

        // The offset moves the island down by the keyboard height. This counters the rise the
        // safeDrawing bottom padding gives it while the keyboard is open, so the island does not
        // ride up above the keyboard.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .offset { IntOffset(0, imeInsets.getBottom(density)) }
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom))
                .padding(start = if (useSidebar) 96.dp else 0.dp, bottom = 8.dp)
                .zIndex(if (showPlayerDetail) 10f else 0f)
        ) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .then(if (isLandscape) Modifier.widthIn(max = 620.dp) else Modifier)
                    .fillMaxWidth(),
            ) {
                MiniPlayerIsland(
                    vm = vm,
                    playerOpen = showNowPlaying && !showPlayerDetail,
                    hazeState = hazeState,
                    glassStyle = islandGlassStyle,
                    onArtworkBounds = { miniArtworkBounds = it },
                    artworkHeroActive = artworkHeroActive,
                    onOpenPlayer = {
                        if (playerDetailActive && showNowPlaying) {
                            val source = miniArtworkBounds
                            val target = playerArtworkBounds
                            if (source != null && target != null) {
                                scope.launch {
                                    // snapTo suspends, so it runs in a coroutine, and it must
                                    // finish before artworkHeroActive flips or the overlay would
                                    // draw one frame at progress 1.
                                    artworkHeroProgress.snapTo(0f)
                                    artworkHeroActive = true
                                    hidePlayerDetailForNowPlaying = true
                                }
                            } else {
                                artworkHeroActive = false
                                hidePlayerDetailForNowPlaying = true
                            }
                        } else {
                            // Remembers whether a detail page sits under the player, so dismissing
                            // the player brings that page back instead of clearing it.
                            hidePlayerDetailForNowPlaying = playerDetailActive
                            val source = miniArtworkBounds
                            if (source == null) {
                                showNowPlaying = true
                            } else {
                                // Stale player bounds are cleared so the hero effect waits for the
                                // new sheet to measure its artwork. The progress is snapped to 0
                                // before the hero turns on, so its first frame sits on the
                                // mini-player artwork and not at the end point.
                                scope.launch {
                                    playerArtworkBounds = null
                                    artworkHeroProgress.snapTo(0f)
                                    artworkHeroActive = true
                                    showNowPlaying = true
                                }
                            }
                        }
                    },
                )

                // Hidden under a detail page, so the tab bar never draws over one.
                if (!useSidebar && showBottomBar && !showPlayerDetail) {
                    val glassShape = RoundedCornerShape(28.dp)
                    val navigationAccent = MaterialTheme.colorScheme.primary
                    var tabBarWidthPx by remember { mutableStateOf(0) }
                    // -1 means no tap pending. A tap moves the indicator to the tapped tab at
                    // once, before the navigation finishes.
                    var pendingTabIndex by remember { mutableStateOf(-1) }
                    // Off a tab route, index 0 is used as the resting position.
                    val currentTabIndex = tabRoutes.indexOfFirst { it.route == currentRoute }.coerceAtLeast(0)
                    val targetTabIndex = pendingTabIndex.takeIf { it >= 0 && it < tabRoutes.size } ?: currentTabIndex
                    // Each tab gets an equal share of the measured width. For example, a 392 px
                    // bar gives 98 px per tab, so index 2 puts the indicator at 196 px. Width
                    // stays 0 until the first measure, and the indicator is skipped until then.
                    val tabWidthPx = if (tabBarWidthPx > 0) tabBarWidthPx.toFloat() / tabRoutes.size else 0f
                    val settledIndicatorOffset by animateFloatAsState(
                        targetValue = targetTabIndex * tabWidthPx,
                        animationSpec = spring(dampingRatio = 0.82f, stiffness = 400f),
                        label = "bottom-tab-indicator",
                    )
                    // Once the route changes, the indicator follows the real route again.
                    LaunchedEffect(currentRoute) {
                        pendingTabIndex = -1
                    }
                    // Navigation runs in the outer scope, not this effect's own coroutine.
                    // Navigating changes currentRoute, which restarts this effect and cancels its
                    // coroutine. Launching here lets the veil fade back out and clears
                    // pageTransitionRunning. A tap made while another transition runs is dropped,
                    // and the pending index is reset once the route changes.
                    LaunchedEffect(pendingTabIndex, currentRoute) {
                        val target = tabRoutes.getOrNull(pendingTabIndex) ?: return@LaunchedEffect
                        if (target.route == currentRoute || pageTransitionRunning) return@LaunchedEffect
                        scope.launch {
                            pageTransitionRunning = true
                            pageTransitionVeil.animateTo(1f, tween(easing = veilInEasing))
                            navController.navigate(target.route) { launchSingleTop = true }
                            pageTransitionVeil.animateTo(0f, tween(easing = veilOutEasing))
                            pageTransitionRunning = false
                        }
                    }

                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 4.dp)
                            .height(66.dp)
                            .clip(glassShape)
                            .hazeEffect(state = hazeState, style = islandGlassStyle)
                            .background(
                                Brush.verticalGradient(
                                    colors = listOf(
                                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.15f),
                                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.1f),
                                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.08f),
                                    )
                                )
                            )
                            .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.16f), glassShape)
                            .onSizeChanged { tabBarWidthPx = it.width },
                    ) {
                        if (tabWidthPx > 0f) {
                            val indicatorShape = glassShape
                            Box(
                                modifier = Modifier
                                    .offset { IntOffset(settledIndicatorOffset.toInt(), 9.dp.roundToPx()) }
                                    .width(with(density) { tabWidthPx.toDp() })
                                    .height(48.dp)
                                    .padding(horizontal = 9.dp)
                                    .clip(indicatorShape)
                                    .background(
                                        Brush.verticalGradient(
                                            colors = listOf(
                                                Color.White.copy(alpha = 0.1f),
                                                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.28f),
                                                Color.White.copy(alpha = 0.055f),
                                            )
                                        )
                                    )
                            )
                        }

                        Row(
                            modifier = Modifier.fillMaxSize(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            tabRoutes.forEachIndexed { index, route ->
                                val selected = currentRoute == route.route
                                Column(
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .padding(horizontal = 9.dp, vertical = 9.dp)
                                        .clip(glassShape)
                                        .clickable { pendingTabIndex = index },
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    val itemColor = if (selected) {
                                        navigationAccent
                                    } else {
                                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f)
                                    }
                                    Icon(
                                        route.icon,
                                        contentDescription = route.label,
                                        modifier = Modifier.size(22.dp),
                                        tint = itemColor,
                                    )
                                    Text(
                                        text = route.label,
                                        color = itemColor,
                                        maxLines = 1,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Slides in from one twelfth of its height above, pivoting on the top centre.
        AnimatedVisibility(
            visible = showSearch,
            enter = fadeIn(animationSpec = tween(145)) +
                scaleIn(
                    animationSpec = spring(dampingRatio = 0.84f, stiffness = 400f),
                    initialScale = 0.94f,
                    transformOrigin = TransformOrigin(0.5f, 0f),
                ) +
                slideInVertically(animationSpec = spring(dampingRatio = 0.84f, stiffness = 400f)) { -it / 12 },
            exit = fadeOut(animationSpec = tween(110)) +
                scaleOut(
                    animationSpec = tween(130),
                    targetScale = 0.97f,
                    transformOrigin = TransformOrigin(0.5f, 0f),
                ) +
                slideOutVertically(animationSpec = tween(130)) { -it / 16 },
        ) {
            SearchScreen(
                vm = vm,
                onBack = { showSearch = false },
                hazeState = hazeState,
                glassStyle = glassStyle,
                isLandscape = isLandscape,
                onOpenLocalArtist = { artist ->
                    navController.navigate(Route.ArtistDetail.of(artist)) { launchSingleTop = true }
                },
                onOpenLocalAlbum = { albumTitle ->
                    navController.navigate(Route.AlbumDetail.of(albumTitle)) { launchSingleTop = true }
                },
                onOpenSourceArtist = { artistId, artistName ->
                    playerOnlineArtistDetail = artistId to artistName
                },
                onOpenSourceAlbum = { albumId, albumName ->
                    playerOnlineAlbumDetail = albumId to albumName
                },
            )
        }

        // While a detail page is hidden behind it, the player is lifted above the detail surfaces
        // composed after this Box.
        if (showNowPlaying) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(if (hidePlayerDetailForNowPlaying) 20f else 0f)
            ) {
                // For online playback, the artist id is chosen in this order: the id passed in,
                // then a case-insensitive name match among the track's online artists, then an
                // async lookup by song id. If no song id exists, the click does nothing. A failed
                // lookup shows a toast.
                val onArtistClick: (String, String?) -> Unit = { artist, selectedArtistId ->
                    val playback = vm.playback.state.value
                    if (playback.mediaSource == MediaSource.Netease) {
                        val artistId = selectedArtistId
                            ?: playback.onlineArtists.firstOrNull { it.name.equals(artist, ignoreCase = true) }?.id
                        if (!artistId.isNullOrBlank()) {
                            showOnlineArtistDetail(artistId, artist)
                        } else {
                            val songId = playback.onlineSongId
                            if (!songId.isNullOrBlank()) {
                                scope.launch {
                                    val resolvedId = vm.resolveOnlineArtistId(songId, artist)
                                    if (resolvedId.isNullOrBlank()) {
                                        Toast.makeText(context, context.getString(R.string.artist_not_found), Toast.LENGTH_SHORT).show()
                                    } else {
                                        showOnlineArtistDetail(resolvedId, artist)
                                    }
                                }
                            }
                        }
                    } else {
                        showLocalArtistDetail(artist)
                    }
                }
                // For online playback, the track's album id is used if present, or else it is
                // resolved from the song id. If neither exists, the click does nothing.
                val onAlbumClick: (String, String) -> Unit = { album, albumArtist ->
                    val playback = vm.playback.state.value
                    if (playback.mediaSource == MediaSource.Netease) {
                        val albumId = playback.onlineAlbumId
                        if (!albumId.isNullOrBlank()) {
                            showOnlineAlbumDetail(albumId, album)
                        } else {
                            val songId = playback.onlineSongId
                            if (!songId.isNullOrBlank()) {
                                scope.launch {
                                    val resolvedId = vm.resolveOnlineAlbumId(songId)
                                    if (resolvedId.isNullOrBlank()) {
                                        Toast.makeText(context, context.getString(R.string.album_not_found), Toast.LENGTH_SHORT).show()
                                    } else {
                                        showOnlineAlbumDetail(resolvedId, album)
                                    }
                                }
                            }
                        }
                    } else {
                        showLocalAlbumDetail(album, albumArtist)
                    }
                }
                // Writes state only when the bounds actually change, so repeated identical layout
                // reports cause no recomposition.
                val onArtworkBounds: (Rect) -> Unit = { bounds ->
                    if (playerArtworkBounds != bounds) playerArtworkBounds = bounds
                }
                // If the player was opened over a detail page, that page is restored. Otherwise
                // all detail targets are cleared. Player bounds are cleared so the next open
                // measures again.
                val onDismiss: () -> Unit = {
                    val restoreDetail = hidePlayerDetailForNowPlaying && playerDetailActive
                    hidePlayerDetailForNowPlaying = false
                    if (!restoreDetail) clearPlayerDetailTargets()
                    artworkHeroActive = false
                    playerArtworkBounds = null
                    showNowPlaying = false
                }
                NowPlayingSheet(vm, onArtistClick, onAlbumClick, onArtworkBounds, artworkHeroActive, onDismiss)
            }
        }

        playerArtistDetail?.let { artist ->
            BackHandler { playerArtistDetail = null }
            Surface(
                modifier = Modifier.fillMaxSize().hazeSource(hazeState),
                color = MaterialTheme.colorScheme.background,
            ) {
                ArtistDetailScreen(
                    vm = vm,
                    artist = artist,
                    onBack = { playerArtistDetail = null },
                )
            }
        }

        playerAlbumDetail?.let { (album, albumArtist) ->
            BackHandler { playerAlbumDetail = null }
            Surface(
                modifier = Modifier.fillMaxSize().hazeSource(hazeState),
                color = MaterialTheme.colorScheme.background,
            ) {
                AlbumDetailScreen(
                    vm = vm,
                    albumTitle = album,
                    artistHint = albumArtist,
                    onBack = { playerAlbumDetail = null },
                )
            }
        }

        playerOnlineArtistDetail?.let { (artistId, artistName) ->
            BackHandler { playerOnlineArtistDetail = null }
            Surface(
                modifier = Modifier.fillMaxSize().hazeSource(hazeState),
                color = MaterialTheme.colorScheme.background,
            ) {
                SourceArtistDetailScreen(
                    vm = vm,
                    artistId = artistId,
                    artistName = artistName,
                    onBack = { playerOnlineArtistDetail = null },
                )
            }
        }

        playerOnlineAlbumDetail?.let { (albumId, albumName) ->
            BackHandler { playerOnlineAlbumDetail = null }
            Surface(
                modifier = Modifier.fillMaxSize().hazeSource(hazeState),
                color = MaterialTheme.colorScheme.background,
            ) {
                SourceRemoteAlbumDetailScreen(
                    vm = vm,
                    browseRouteId = albumId,
                    albumName = albumName,
                    onBack = { playerOnlineAlbumDetail = null },
                )
            }
        }

        // Closes the player the same way onDismiss does when a detail is hidden underneath. The
        // detail targets are kept, so the detail page shows again.
        BackHandler(enabled = showNowPlaying && hidePlayerDetailForNowPlaying) {
            hidePlayerDetailForNowPlaying = false
            artworkHeroActive = false
            playerArtworkBounds = null
            showNowPlaying = false
        }

        // Only composed during a flight, which keeps the overlay out of layout when idle.
        if (artworkHeroActive) {
            ArtworkHeroOverlay(heroArtworkUri, miniArtworkBounds, playerArtworkBounds, artworkHeroProgress)
        }

        trackToAddToPlaylist?.let { track ->
            AddToPlaylistDialog(
                vm = vm,
                track = track,
                onDismiss = { vm.dismissAddToPlaylist() },
            )
        }

        trackToDelete?.let { track ->
            AlertDialog(
                onDismissRequest = vm::cancelDelete,
                confirmButton = {
                    TextButton(onClick = {
                        scope.launch {
                            // A system consent dialog is launched only when confirmDelete returns
                            // an IntentSender. Below API 30 (R), the flag is set so the later
                            // success skips the rescan.
                            val intentSender = vm.confirmDelete(context, track)
                            if (intentSender != null) {
                                legacyDeleteRetry = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                                deleteLauncher.launch(IntentSenderRequest.Builder(intentSender).build())
                            }
                        }
                    }) {
                        Text(stringResource(R.string.delete))
                    }
                },
                dismissButton = {
                    TextButton(onClick = vm::cancelDelete) {
                        Text(stringResource(R.string.cancel))
                    }
                },
                title = { Text(stringResource(R.string.confirm_delete_title)) },
                text = { Text(stringResource(R.string.confirm_delete_message, track.title)) },
            )
        }

        AnimatedVisibility(
            visible = queueFeedbackVisible,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                .padding(top = 12.dp),
            enter = fadeIn(animationSpec = tween(120)) + scaleIn(animationSpec = tween(160), initialScale = 0.92f),
            exit = fadeOut(animationSpec = tween(130)) + scaleOut(animationSpec = tween(130), targetScale = 0.94f),
        ) {
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.82f))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                Text(
                    text = queueFeedbackMessage,
                    color = MaterialTheme.colorScheme.inverseOnSurface,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }

        // Composed last, so the track menu draws above everything else in this Box.
        TrackMenuOverlay(trackMenuHostState, hazeState)
    }
    }
}

@Composable
private fun ArtworkHeroOverlay(
    artworkUri: String?,
    startBounds: Rect?,
    endBounds: Rect?,
    progress: Animatable<Float, AnimationVector1D>,
) {
    // Draws nothing until both ends are measured. The progress is clamped to 0..1. For example, at
    // 0.5 a left edge going from 20 px to 100 px sits at 60 px. The bounds are in pixels, so size
    // is converted to dp while offset stays in pixels.
    if (startBounds == null || endBounds == null) return
    val density = LocalDensity.current
    // Interpolate from the mini-player artwork to the player artwork.
    val bounds = lerp(startBounds, endBounds, progress.value.coerceIn(0f, 1f))
    Box(
        modifier = Modifier
            .offset { IntOffset(bounds.left.roundToInt(), bounds.top.roundToInt()) }
            .size(
                width = with(density) { bounds.width.toDp() },
                height = with(density) { bounds.height.toDp() },
            ),
    ) {
        SubcomposeAsyncImage(
            model = artworkUri,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
private fun MiniPlayerIsland(
    vm: AppViewModel,
    playerOpen: Boolean,
    hazeState: HazeState,
    glassStyle: HazeStyle,
    onArtworkBounds: (Rect) -> Unit,
    artworkHeroActive: Boolean,
    onOpenPlayer: () -> Unit,
) {
    // Hides the mini-player artwork while the hero flies, so only one copy of the artwork is
    // visible.
    MiniPlayer(
        vm = vm,
        playerOpen = playerOpen,
        hazeState = hazeState,
        glassStyle = glassStyle,
        onArtworkBounds = onArtworkBounds,
        hideArtwork = artworkHeroActive,
        onClick = onOpenPlayer,
        modifier = Modifier.fillMaxWidth(),
    )
}
