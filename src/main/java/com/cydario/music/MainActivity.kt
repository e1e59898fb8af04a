/*
 * Hosts the app's single Compose window and its root layer stack. MainActivity prepares the window
 * (edge-to-edge drawing, keyboard mode, refresh rate, crash log) and hands its content to the
 * CydarioApp composable. AppRoot keeps all the hoisted UI state and stacks the nav host, a
 * tab-switch veil, the home menu, the mini player with the tab bar, search, Now Playing, the
 * detail pages, the artwork hero, the dialogs and a feedback pill in one Box. Helper classes and
 * functions below receive MutableState holders and read or write them directly. Tab changes go
 * through navigateTopLevel. A track delete runs through AppRootDeleteButton, the delete launcher,
 * onDeleteResult and deleteTrackCoroutine, in that order.
 */
package com.cydario.music

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Spring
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
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BrightnessAuto
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.MusicNote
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import com.cydario.music.data.model.MediaSource
import com.cydario.music.data.model.Track
import com.cydario.music.playback.PlaybackUiState
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.CydarioApp
import com.cydario.music.ui.components.AddToPlaylistDialog
import com.cydario.music.ui.components.LocalFloatingIslandClearance
import com.cydario.music.ui.components.LocalNowPlayingTrackId
import com.cydario.music.ui.components.LocalTrackMenuHostState
import com.cydario.music.ui.components.PlayerBar
import com.cydario.music.ui.components.TrackMenuHostState
import com.cydario.music.ui.components.TrackMenuOverlay
import com.cydario.music.ui.components.rememberAlbumArt
import com.cydario.music.ui.navigation.Route
import com.cydario.music.ui.screens.AlbumDetailScreen
import com.cydario.music.ui.screens.ArtistDetailScreen
import com.cydario.music.ui.screens.BrowseScreen
import com.cydario.music.ui.screens.FolderTracksScreen
import com.cydario.music.ui.screens.EqualizerScreen
import com.cydario.music.ui.screens.FoldersScreen
import com.cydario.music.ui.screens.HomeScreen
import com.cydario.music.ui.screens.LibraryScreen
import com.cydario.music.ui.screens.NowPlayingSheet
import com.cydario.music.ui.screens.OnlineAlbumDetailScreen
import com.cydario.music.ui.screens.OnlineArtistDetailScreen
import com.cydario.music.ui.screens.PlaylistDetailScreen
import com.cydario.music.ui.screens.PlaylistsScreen
import com.cydario.music.ui.screens.SearchScreen
import com.cydario.music.ui.screens.SettingsScreen
import com.cydario.music.util.CoverResolver
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Open so that the launcher activity classes can subclass it and share this exact setup.
 */
open class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The crash logger is installed first, so a failure in any later step, composition
        // included, is recorded.
        installCrashLogger()
        enableEdgeToEdge()
        // ADJUST_NOTHING keeps the window from resizing or panning when the keyboard opens.
        // AppRoot reads the IME inset itself and moves the bottom player box by that amount.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        preferHighestRefreshRate()
        // Primes the cover lookup index before the first frame is composed. ServiceLocator.init
        // makes the same call at application start.
        CoverResolver.primeMemoryIndex(this)
        setContent { CydarioApp() }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The soft input mode is set again each time the window regains focus, so the mode chosen
        // in onCreate is still the one in force when the user returns to the window.
        if (hasFocus) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }
    }

    /**
     * Among the display modes that share the current physical resolution, picks the one with the
     * highest refresh rate and asks the window to prefer it. Example: current mode 1080x2400 at 60
     * Hz, with 60 and 120 Hz modes at that size, so the 120 Hz mode is requested. A faster mode at
     * another resolution is never chosen.
     */
    private fun preferHighestRefreshRate() {
        // defaultDisplay is deprecated but still returns the display whose modes are compared
        // here.
        @Suppress("DEPRECATION")
        val display = windowManager.defaultDisplay
        val currentMode = display.mode
        val bestMode = display.supportedModes
            .filter {
                it.physicalWidth == currentMode.physicalWidth &&
                    it.physicalHeight == currentMode.physicalHeight
            }
            .maxByOrNull { it.refreshRate } ?: return
        // A candidate counts only if it beats the current rate by more than 0.5 Hz. So 59.94
        // against 60 Hz counts as equal and nothing changes, and the same check returns when the
        // best mode is the current one.
        if (bestMode.refreshRate <= currentMode.refreshRate + 0.5f) return

        // The attributes object is assigned back to the window so the window applies the new
        // preferredDisplayModeId. Only mutating the returned copy would not apply it.
        window.attributes = window.attributes.apply {
            preferredDisplayModeId = bestMode.modeId
        }
    }

    /**
     * Wraps the existing default uncaught-exception handler. Each crash is written to logcat and
     * appended to crash.txt, then passed to the previous handler, so the platform's normal crash
     * handling still follows.
     */
    private fun installCrashLogger() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                // Because this runs inside runCatching, a failure while logging (for example,
                // storage that cannot be written) is swallowed. The original error still reaches
                // the previous handler below.
                val stack = java.io.StringWriter()
                error.printStackTrace(java.io.PrintWriter(stack))
                val text = "=== CydarioCrash @ ${System.currentTimeMillis()} ===\n" +
                    "Thread: ${thread.name}\n$stack\n"
                Log.e("CydarioCrash", text)
                // Uses app-specific external storage when it is available, else the internal
                // filesDir. appendText keeps earlier crashes, so the file grows with every crash.
                val dir = getExternalFilesDir(null) ?: filesDir
                java.io.File(dir, "crash.txt").appendText(text)
            }
            // When no handler was installed before this one, nothing more is done after logging.
            previous?.uncaughtException(thread, error)
        }
    }
}

/**
 * The four top-level tabs in display order. A tab's position in this list is also the slot index
 * the bottom-bar indicator animates to.
 */
val tabRoutes = listOf(Route.Home, Route.Library, Route.Playlists, Route.Settings)
/**
 * The side rail shows the same routes as the bottom bar, in the same order.
 */
private val sidebarRoutes = tabRoutes

/**
 * Root layer stack. The order of children in the outer Box below is their drawing order, and
 * zIndex values lift the bottom player box, Now Playing and the hero above siblings composed after
 * them when needed. State created here is handed down as plain values, callbacks or MutableState
 * holders.
 */
@Composable
fun AppRoot(vm: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Read directly and applied as an offset to the bottom box, because the window itself does not
    // resize for the keyboard.
    val imeInsets = WindowInsets.ime
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Width threshold for choosing the side rail over the bottom bar. Example: a 411 dp phone in
    // portrait gets the bottom bar; an 800 dp tablet gets the rail.
    val useSidebar = configuration.screenWidthDp >= 700
    // The bottom bar appears only on one of the four tab routes. Detail routes such as an album, a
    // folder or a playlist hide it.
    val showBottomBar = !useSidebar && currentRoute in tabRoutes.map { it.route }
    // Guards the permission request below and is set before that request is launched.
    var permissionAsked by remember { mutableStateOf(false) }
    var showNowPlaying by remember { mutableStateOf(false) }
    // Window-space bounds of the mini player's artwork and of the Now Playing artwork. They are
    // the start and end points of the artwork hero flight. playerArtworkBounds stays null until
    // the sheet reports a measurement.
    var miniArtworkBounds by remember { mutableStateOf<Rect?>(null) }
    var playerArtworkBounds by remember { mutableStateOf<Rect?>(null) }
    // True while the hero overlay flies between the two artworks. The mini player hides its own
    // artwork for that time.
    var artworkHeroActive by remember { mutableStateOf(false) }
    // Hero progress runs from 0 (at the mini artwork) to 1 (at the player artwork). It starts at 1
    // and is snapped to 0 right before each flight.
    val artworkHeroProgress = remember { Animatable(1f) }
    // The detail targets, search, home menu, veil and delete states are held as MutableState
    // objects too, for the parts below that take the holder.
    val playerArtistDetailState = remember { mutableStateOf<String?>(null) }
    // Four mutually exclusive detail targets: a local artist name, a local album with its album
    // artist, and an online artist and an online album as id-name pairs. The show functions below
    // clear all four before setting one, so at most one player-level detail page exists at a time.
    var playerArtistDetail by playerArtistDetailState
    val playerAlbumDetailState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var playerAlbumDetail by playerAlbumDetailState
    val playerOnlineArtistDetailState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var playerOnlineArtistDetail by playerOnlineArtistDetailState
    val playerOnlineAlbumDetailState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var playerOnlineAlbumDetail by playerOnlineAlbumDetailState
    // True when any detail target is set, whether or not that page is currently hidden behind Now
    // Playing.
    val playerDetailActive = playerArtistDetail != null ||
        playerAlbumDetail != null ||
        playerOnlineArtistDetail != null ||
        playerOnlineAlbumDetail != null
    // Set when Now Playing must cover an open detail page. It raises the Now Playing layer to
    // zIndex 20 and keeps the detail target, so the page can come back when the sheet is
    // dismissed.
    var hidePlayerDetailForNowPlaying by remember { mutableStateOf(false) }
    // Example: an album detail is open and the user opens Now Playing from the mini player.
    // playerDetailActive stays true but showPlayerDetail turns false, so the bottom box and the
    // mini player stop treating a detail as being in front.
    val showPlayerDetail = playerDetailActive && !hidePlayerDetailForNowPlaying
    val showSearchState = remember { mutableStateOf(false) }
    var showSearch by showSearchState
    val showHomeMenuState = remember { mutableStateOf(false) }
    var showHomeMenu by showHomeMenuState
    // True while navigateTopLevel is running a veiled tab switch. Further switches are ignored
    // until it clears.
    val pageTransitionRunningState = remember { mutableStateOf(false) }
    // Set only on the Android 10 consent path of the delete button. It tells the result handling
    // to repeat the delete itself and to skip the rescan.
    val legacyDeleteRetryState = remember { mutableStateOf(false) }
    // Text and visibility of the short pill shown at the top of the screen after queue actions.
    var queueFeedbackMessage by remember { mutableStateOf("") }
    var queueFeedbackVisible by remember { mutableStateOf(false) }
    // A single host for track menus. It is provided to the whole tree through
    // LocalTrackMenuHostState and drawn by TrackMenuOverlay as the last layer.
    val trackMenuHostState = remember { TrackMenuHostState() }
    // A non-null value opens the add-to-playlist dialog, and a non-null trackToDelete opens the
    // delete confirmation. The view model clears them to close the dialogs.
    val trackToAddToPlaylist by vm.trackToAddToPlaylist.collectAsStateWithLifecycle()
    val trackToDelete by vm.trackToDelete.collectAsStateWithLifecycle()
    // Kept as a State rather than unwrapped, because HomeMenuContent reads it itself when it
    // draws.
    val themeMode = vm.themeMode.collectAsStateWithLifecycle()
    // Keeps only the current track's id, and distinctUntilChanged drops repeats, so other changes
    // in the playback state (progress, for example) leave this value alone. It feeds
    // LocalNowPlayingTrackId and the bottom clearance.
    val nowPlayingTrackId by vm.playback.state
        .map { it.currentTrack?.id }
        .distinctUntilChanged()
        .collectAsStateWithLifecycle(initialValue = null)
    // Same pipeline, keeping the whole current track, from which the hero artwork URI is resolved.
    val heroTrack by vm.playback.state
        .map { it.currentTrack }
        .distinctUntilChanged()
        .collectAsStateWithLifecycle(initialValue = null)
    val heroArtworkUri = rememberAlbumArt(heroTrack)
    // Height of the system navigation bar at the bottom. It is added under every clearance value
    // below.
    val systemNavigationBottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Bottom space that floating content should leave for whatever sits at the bottom. Example
    // with a 24 dp navigation bar: tab bar plus a playing track gives 24 + 158 = 182 dp; a track
    // but no tab bar gives 108 dp; the tab bar alone gives 110 dp; neither gives 28 dp.
    val liveFloatingIslandClearance = systemNavigationBottomInset + when {
        showBottomBar && nowPlayingTrackId != null -> 158.dp
        showBottomBar -> 86.dp
        nowPlayingTrackId != null -> 84.dp
        else -> 4.dp
    }

    // Clears all four detail targets. The detail surfaces below are composed only from non-null
    // targets, so this removes whichever page is open.
    fun clearPlayerDetailTargets() {
        playerArtistDetail = null
        playerAlbumDetail = null
        playerOnlineArtistDetail = null
        playerOnlineAlbumDetail = null
    }

    // Each show function follows the same order. It clears the other targets to keep a single
    // detail, makes sure the page is not hidden behind Now Playing, and stops any running hero
    // flight so the overlay does not draw over the new page.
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

    // Online targets carry the id used to load the page, plus the name to display.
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

    // collectLatest cancels a message's pending delay when the next message arrives, so the newest
    // text stays up for the full 1.5 s. Example: messages at 0 ms and 1000 ms keep the pill
    // visible until 2500 ms, and it then hides once.
    LaunchedEffect(vm) {
        vm.queueActionFeedback.collectLatest { message ->
            queueFeedbackMessage = message
            queueFeedbackVisible = true
            delay(1500L)
            queueFeedbackVisible = false
        }
    }

    LaunchedEffect(currentRoute) {
        // Leaving Home closes the home menu, so the menu never stays open over another tab.
        if (currentRoute != Route.Home.route) showHomeMenu = false
    }
    // Runs each time the hero becomes active. When the flag turns false, the effect restarts and
    // returns at once.
    LaunchedEffect(artworkHeroActive) {
        if (!artworkHeroActive) return@LaunchedEffect
        // The hero can only fly once the player artwork has been measured.
        while (playerArtworkBounds == null) {
            delay(16L)
        }
        // Animates from the 0 set by the opener to 1 over 410 ms with a strong ease-out curve. The
        // overlay reads this value on every frame.
        artworkHeroProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 410,
                easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f),
            ),
        )
        // Ending the flight removes the overlay and shows the mini player's artwork again.
        artworkHeroActive = false
    }

    // Only the audio permission decides whether onPermissionGranted runs. On Android 13+ the
    // notification permission can be refused without blocking it.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            results[Manifest.permission.READ_MEDIA_AUDIO] == true
        } else {
            results[Manifest.permission.READ_EXTERNAL_STORAGE] == true
        }
        // Runs in a coroutine of this composition's scope, so leaving the composition cancels it.
        if (granted) scope.launch { vm.onPermissionGranted() }
    }

    // The system's delete request (or the legacy consent) answers here; see onDeleteResult.
    val deleteLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        onDeleteResult(vm, scope, context, legacyDeleteRetryState, result)
    }

    // Asks only for the permissions not already granted, so a user who has granted everything sees
    // no prompt. Below Android 13, only read access to external storage is requested.
    LaunchedEffect(Unit) {
        if (permissionAsked) return@LaunchedEffect
        // The flag is set before the launch, so another run of this effect with the same
        // remembered state does not ask again.
        permissionAsked = true
        val needed = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.READ_MEDIA_AUDIO)
                add(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        if (needed.isNotEmpty()) permissionLauncher.launch(needed.toTypedArray())
    }

    // Blur state shared by every hazeSource (the Scaffold and the detail surfaces) and every
    // hazeEffect (mini player, tab bar, home menu, search and track menu).
    val hazeState = remember {
        HazeState().apply {
            blurEnabled = true
        }
    }
    // Glass style for the home menu and the search card: a light surface tint plus a faint primary
    // tint over a 44 dp blur. fallbackTint is the near-opaque color used where blur cannot be
    // drawn.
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
    // Island style for the mini player and the tab bar. It has a single surface tint and a
    // slightly more opaque fallback (0.86 against 0.8).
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
    // Veil opacity, from 0 (hidden) to 1 (page fully covered). Only navigateTopLevel animates it.
    val pageTransitionVeil = remember { Animatable(0f) }
    // The veil fades in on an accelerating curve and fades out on a decelerating one.
    val veilInEasing = remember { CubicBezierEasing(0.4f, 0f, 1f, 1f) }
    val veilOutEasing = remember { CubicBezierEasing(0.16f, 1f, 0.3f, 1f) }

    // These values are provided to everything inside, including screens in the nav host. Any of
    // them can read the track menu host, the playing track id and the bottom clearance without
    // extra parameters.
    CompositionLocalProvider(
        LocalTrackMenuHostState provides trackMenuHostState,
        LocalNowPlayingTrackId provides nowPlayingTrackId,
        LocalFloatingIslandClearance provides liveFloatingIslandClearance,
    ) {
    Box(Modifier.fillMaxSize()) {
        // The Scaffold is a blur source, so the glass effects drawn above it blur the pages
        // beneath.
        Scaffold(
            modifier = Modifier.fillMaxSize().hazeSource(hazeState),
        ) { padding ->
            AppRootContent(
                padding, useSidebar, currentRoute.orEmpty(), scope, pageTransitionVeil, navController, vm,
                showSearchState, pageTransitionRunningState, veilInEasing, veilOutEasing, showHomeMenuState,
            )
        }

        // Veil drawn over the pages while switching tabs.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // ModulateAlpha applies the veil's alpha to each draw call without an
                    // offscreen layer, which is enough for a plain gradient.
                    alpha = pageTransitionVeil.value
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

        // Home menu layer: a full-screen tap catcher plus the menu card anchored to the top end.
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
                            // Closes the menu only on a completed tap. The up must come from the
                            // pointer that went down, and a cancelled gesture (null up) leaves the
                            // menu open. requireUnconsumed = false lets a down that something else
                            // already consumed still count.
                            awaitEachGesture {
                                val down = awaitFirstDown(requireUnconsumed = false)
                                val up = waitForUpOrCancellation()
                                if (up?.id == down.id) showHomeMenu = false
                            }
                        },
                )
            }

            val menuShape = RoundedCornerShape(22.dp)
            // The card sits 72 dp below the status bar and 10 dp from the end. It grows from, and
            // shrinks toward, its top-right corner, because TransformOrigin(1, 0) is that corner.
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
                // HomeMenuContent is a class, so it is constructed and then invoked with this
                // AnimatedVisibility scope.
                HomeMenuContent(menuShape, hazeState, glassStyle, vm, themeMode, showHomeMenuState)(this)
            }
        }

        // Bottom player box. The offset moves it down by the keyboard's height, so it goes under
        // the keyboard instead of riding above it. In sidebar mode, the 96 dp start padding equals
        // the rail's width. While a detail page is shown, zIndex 10 lifts the box above the detail
        // surfaces composed later in this Box.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .offset { IntOffset(0, imeInsets.getBottom(density)) }
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom))
                .padding(start = if (useSidebar) 96.dp else 0.dp, bottom = 8.dp)
                .zIndex(if (showPlayerDetail) 10f else 0f)
        ) {
            // In landscape the column is capped at 620 dp and centered at the bottom.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .then(if (isLandscape) Modifier.widthIn(max = 620.dp) else Modifier)
                    .fillMaxWidth(),
            ) {
                // showNowPlaying is passed as false while a detail page covers Now Playing, so the
                // island rises back into view over the detail.
                MiniPlayerIsland(
                    vm = vm,
                    showNowPlaying = showNowPlaying && !showPlayerDetail,
                    hazeState = hazeState,
                    glassStyle = islandGlassStyle,
                    onArtworkBoundsChanged = { miniArtworkBounds = it },
                    hideArtwork = artworkHeroActive,
                    onOpen = {
                        if (playerDetailActive && showNowPlaying) {
                            // Case: Now Playing is open but hidden under a detail page, so it is
                            // brought back to the front. When both bounds are known, the hero
                            // flies from the mini artwork to the existing player artwork. The
                            // player's bounds are kept because the sheet is already laid out.
                            val source = miniArtworkBounds
                            val target = playerArtworkBounds
                            if (source != null && target != null) {
                                // The snap is suspending, and the flags change after it in the
                                // same coroutine. Turning the hero on before the snap would draw
                                // one frame at the previous progress of 1.
                                scope.launch {
                                    artworkHeroProgress.snapTo(0f)
                                    artworkHeroActive = true
                                    hidePlayerDetailForNowPlaying = true
                                }
                            } else {
                                // Without both bounds, the detail is only hidden, with no flight.
                                artworkHeroActive = false
                                hidePlayerDetailForNowPlaying = true
                            }
                        } else {
                            // Case: Now Playing is closed. If a detail page is open, the new sheet
                            // must cover it; otherwise this stays false.
                            hidePlayerDetailForNowPlaying = playerDetailActive
                            val source = miniArtworkBounds
                            // Without mini artwork bounds there is no start point, so the sheet
                            // opens without a hero.
                            if (source == null) {
                                showNowPlaying = true
                            } else {
                                scope.launch {
                                    // The old player bounds are cleared first, so the hero effect
                                    // waits for the new sheet to report its artwork instead of
                                    // flying to a stale position. Meanwhile the overlay sits on
                                    // the mini artwork, because a null target falls back to the
                                    // source.
                                    playerArtworkBounds = null
                                    artworkHeroProgress.snapTo(0f)
                                    artworkHeroActive = true
                                    showNowPlaying = true
                                }
                            }
                        }
                    },
                )

                // Tab bar, shown only on tab routes, in the narrow layout and while no detail page
                // is in front.
                if (!useSidebar && showBottomBar && !showPlayerDetail) {
                    val glassShape = RoundedCornerShape(28.dp)
                    val navigationAccent = MaterialTheme.colorScheme.primary
                    // Measured bar width in px. It is 0 until the first layout, and the indicator
                    // is not drawn while it is 0.
                    var tabBarWidthPx by remember { mutableStateOf(0) }
                    // Index of a tapped tab that has not yet become the current route, or -1 for
                    // none.
                    var pendingTabIndex by remember { mutableStateOf(-1) }
                    // indexOfFirst returns -1 off the tab routes; raising it to 0 keeps the
                    // indicator in a valid slot.
                    val currentTabIndex = tabRoutes.indexOfFirst { it.route == currentRoute }.coerceAtLeast(0)
                    // Right after a tap, the indicator aims at the pending tab, before navigation
                    // finishes. Example: a 1000 px bar holds 4 tabs of 250 px each, so tapping the
                    // third tab (index 2) animates the offset to 500 px.
                    val targetTabIndex = pendingTabIndex.takeIf { it >= 0 && it < tabRoutes.size } ?: currentTabIndex
                    val tabWidthPx = if (tabBarWidthPx > 0) tabBarWidthPx.toFloat() / tabRoutes.size else 0f
                    val settledIndicatorOffset by animateFloatAsState(
                        targetValue = targetTabIndex * tabWidthPx,
                        animationSpec = spring(dampingRatio = 0.82f, stiffness = Spring.StiffnessMediumLow),
                        label = "bottom-tab-indicator",
                    )
                    // Any route change settles the pending tap, whether it came from this bar or
                    // from elsewhere.
                    LaunchedEffect(currentRoute) {
                        pendingTabIndex = -1
                    }
                    // Starts the veiled navigation for a tap. getOrNull returns null for -1, and
                    // tapping the tab already shown does nothing here.
                    LaunchedEffect(pendingTabIndex, currentRoute) {
                        val target = tabRoutes.getOrNull(pendingTabIndex) ?: return@LaunchedEffect
                        if (target.route == currentRoute) return@LaunchedEffect
                        navigateTopLevel(
                            scope, pageTransitionRunningState, pageTransitionVeil, veilInEasing,
                            currentRoute, navController, veilOutEasing, target,
                        )
                    }

                    // The bar is 66 dp tall with 14 dp side margins. hazeEffect supplies the
                    // blurred glass, with a faint gradient and a 1 dp border drawn on top.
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
                            // The 48 dp indicator is placed 9 dp down inside the 66 dp bar, so 9 +
                            // 48 + 9 = 66 centers it vertically. Its 9 dp side padding matches the
                            // 9 dp padding of each tab item, so it lines up with the item's
                            // clipped area.
                            Box(
                                modifier = Modifier
                                    .offset { IntOffset(settledIndicatorOffset.toInt(), 9.dp.roundToPx()) }
                                    .width(with(density) { tabWidthPx.toDp() })
                                    .height(48.dp)
                                    .padding(horizontal = 9.dp)
                                    .clip(glassShape)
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
                            // A tap only records the pending index. Navigation happens in the
                            // effect above, which lets the indicator start moving at once.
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
                                    // Selection follows the current route, not the pending tab, so
                                    // colors switch when navigation completes while the indicator
                                    // already moved on the tap.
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

        // The search overlay grows from the top center on a spring, sliding down from 1/12 of its
        // height above. Closing uses shorter tweens.
        AnimatedVisibility(
            visible = showSearch,
            enter = fadeIn(animationSpec = tween(145)) +
                scaleIn(
                    animationSpec = spring(dampingRatio = 0.84f, stiffness = Spring.StiffnessMediumLow),
                    initialScale = 0.94f,
                    transformOrigin = TransformOrigin(0.5f, 0f),
                ) +
                slideInVertically(animationSpec = spring(dampingRatio = 0.84f, stiffness = Spring.StiffnessMediumLow)) { -it / 12 },
            exit = fadeOut(animationSpec = tween(110)) +
                scaleOut(
                    animationSpec = tween(130),
                    targetScale = 0.97f,
                    transformOrigin = TransformOrigin(0.5f, 0f),
                ) +
                slideOutVertically(animationSpec = tween(130)) { -it / 16 },
        ) {
            // Receives the online detail holders, so picking an online artist or album in search
            // opens the player-level detail surfaces composed after this overlay.
            SearchOverlayContent(
                vm, navController, isLandscape, hazeState, glassStyle,
                showSearchState, playerOnlineArtistDetailState, playerOnlineAlbumDetailState,
            )
        }

        // Now Playing layer. While it covers a detail page its zIndex is 20, above both the detail
        // surfaces and the bottom box (10). Otherwise it stays at 0, and any detail composed later
        // covers it.
        if (showNowPlaying) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(if (hidePlayerDetailForNowPlaying) 20f else 0f)
            ) {
                // For MediaSource.Netease, an artist tap resolves an online artist id in this
                // order: the id passed by the sheet, then an artist in playback.onlineArtists
                // whose name matches ignoring case, then a lookup by the playing song id. With no
                // song id nothing happens, and a failed lookup shows a toast. Other sources open
                // the local artist page by name.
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
                // For MediaSource.Netease, an album tap uses the playback's onlineAlbumId when
                // set, and otherwise looks the id up by song id; the displayed name is the one
                // from the sheet. Other sources open the local album by name and album artist.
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
                // Skips the write when the same bounds are reported again, so repeated layout
                // passes do not recompose this root.
                val onArtworkBounds: (Rect) -> Unit = { bounds ->
                    if (playerArtworkBounds != bounds) playerArtworkBounds = bounds
                }
                // If Now Playing was covering a detail page, that page is kept and comes back into
                // view; otherwise all detail targets are cleared. The hero stops and the player
                // bounds are dropped, so the next open measures again.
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

        // Detail surfaces are drawn after Now Playing in this Box, so an open detail covers it
        // unless hidePlayerDetailForNowPlaying raises Now Playing. Each surface is also a blur
        // source for the mini player drawn over it, and its BackHandler clears only its own
        // target.
        playerArtistDetail?.let { artist ->
            BackHandler { playerArtistDetail = null }
            Surface(
                modifier = Modifier.fillMaxSize().hazeSource(hazeState),
                color = MaterialTheme.colorScheme.background,
            ) {
                // The wrapper is built on each recomposition and invoked at once. Its back action
                // clears the same holder as the BackHandler above.
                AppRootArtistDetail(vm, artist, playerArtistDetailState)()
            }
        }

        playerAlbumDetail?.let { (album, albumArtist) ->
            BackHandler { playerAlbumDetail = null }
            Surface(
                modifier = Modifier.fillMaxSize().hazeSource(hazeState),
                color = MaterialTheme.colorScheme.background,
            ) {
                AppRootAlbumDetail(vm, album, albumArtist, playerAlbumDetailState)()
            }
        }

        playerOnlineArtistDetail?.let { (artistId, artistName) ->
            BackHandler { playerOnlineArtistDetail = null }
            Surface(
                modifier = Modifier.fillMaxSize().hazeSource(hazeState),
                color = MaterialTheme.colorScheme.background,
            ) {
                AppRootOnlineArtistDetail(vm, artistId, artistName, playerOnlineArtistDetailState)()
            }
        }

        playerOnlineAlbumDetail?.let { (albumId, albumName) ->
            BackHandler { playerOnlineAlbumDetail = null }
            Surface(
                modifier = Modifier.fillMaxSize().hazeSource(hazeState),
                color = MaterialTheme.colorScheme.background,
            ) {
                AppRootOnlineAlbumDetail(vm, albumId, albumName, playerOnlineAlbumDetailState)()
            }
        }

        // Composed after the detail BackHandlers, so while Now Playing covers a detail page, back
        // closes Now Playing first and the detail comes back into view.
        BackHandler(enabled = showNowPlaying && hidePlayerDetailForNowPlaying) {
            hidePlayerDetailForNowPlaying = false
            artworkHeroActive = false
            playerArtworkBounds = null
            showNowPlaying = false
        }

        // The hero overlay sets zIndex 30 on its own box, which places it above every other layer
        // in this Box.
        if (artworkHeroActive) {
            ArtworkHeroOverlay(heroArtworkUri, miniArtworkBounds, playerArtworkBounds, artworkHeroProgress)
        }

        // The add-to-playlist dialog shows whenever the view model holds a track; dismissing it
        // clears that track in the view model.
        trackToAddToPlaylist?.let { track ->
            AddToPlaylistDialog(
                vm = vm,
                track = track,
                onDismiss = { vm.dismissAddToPlaylist() },
            )
        }

        // Delete confirmation. Both dismiss paths call vm.dismissDeleteFile, and the confirm
        // button starts one of the delete paths in AppRootDeleteButton.
        trackToDelete?.let { track ->
            AlertDialog(
                onDismissRequest = DismissDeleteFileAction(vm),
                confirmButton = {
                    AppRootDeleteButton(track, context, deleteLauncher, scope, vm, legacyDeleteRetryState)()
                },
                dismissButton = {
                    TextButton(onClick = DismissDeleteFileAction(vm)) {
                        Text(stringResource(R.string.cancel))
                    }
                },
                title = { Text(stringResource(R.string.confirm_delete_title)) },
                text = { Text(stringResource(R.string.confirm_delete_message, track.title)) },
            )
        }

        // Queue feedback pill at the top center, below the status bar. Its text and visibility
        // come from the collector near the top of AppRoot.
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

        // Composed last, so an open track menu sits above the other layers of this Box. It blurs
        // through the shared haze state.
        TrackMenuOverlay(trackMenuHostState, hazeState)
    }
    }
}

/**
 * Page area: an optional side rail and the NavHost side by side, below the Scaffold's top padding
 * and inside the horizontal safeDrawing insets. Every NavHost transition is None, so the only
 * visible movement between tabs is the veil from navigateTopLevel.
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
    Row(
        modifier = Modifier
            .padding(top = padding.calculateTopPadding())
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (useSidebar) {
            // Remembered with currentRoute as a key, so the rail's callback always passes the
            // route shown now to navigateTopLevel.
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
                            transitionIn = veilInEasing,
                            currentRoute = currentRoute,
                            navController = navController,
                            transitionOut = veilOutEasing,
                            route = route
                        )
                    }
                }
            }

            AppleMusicSidebar(
                currentRoute = currentRoute,
                onNavigate = onNavigate
            )
        }
        NavHost(
            navController = navController,
            startDestination = Route.Home.route,
            modifier = Modifier.weight(1f),
            enterTransition = remember { { EnterTransition.None } },
            exitTransition = remember { { ExitTransition.None } },
            popEnterTransition = remember { { EnterTransition.None } },
            popExitTransition = remember { { ExitTransition.None } },
        ) {
            // Destination content classes are built and then invoked with the composable's
            // AnimatedContentScope and its back stack entry.
            composable(Route.Home.route) {
                HomeDestinationContent(vm, showSearch, showHomeMenu).invoke(this, it)
            }
            composable(Route.Library.route) {
                LibraryScreen(vm, navController)
            }
            composable(Route.Folders.route) {
                FoldersScreen(vm, navController)
            }
            composable(Route.Playlists.route) {
                // The playlist id replaces {id} in the route pattern, and
                // PlaylistDetailDestinationContent reads it back as a Long.
                PlaylistsScreen(vm) { id -> navController.navigate(Route.PlaylistDetail.route.replace("{id}", id.toString())) }
            }
            composable(Route.Settings.route) {
                SettingsScreen(vm)
            }
            // Both album arguments default to empty strings, so a missing query value opens the
            // album with an empty name and artist instead of failing.
            composable(
                Route.Album.route,
                arguments = listOf(
                    navArgument("album") { type = NavType.StringType; defaultValue = "" },
                    navArgument("artist") { type = NavType.StringType; defaultValue = "" },
                )
            ) {
                val args = it.arguments
                AlbumDetailScreen(vm, args?.getString("album").orEmpty(), args?.getString("artist").orEmpty()) { navController.popBackStack() }
            }
            // The artist name sits in the path URL-encoded. SearchOverlayContent builds it with
            // Uri.encode, and the destination decodes it with Uri.decode.
            composable(
                Route.Artist.route,
                arguments = listOf(navArgument("artist") { type = NavType.StringType })
            ) {
                ArtistDetailDestinationContent(vm, navController).invoke(this, it)
            }
            composable(
                Route.FolderTracks.route,
                arguments = listOf(navArgument("folder") { type = NavType.StringType })
            ) {
                FolderTracksDestinationContent(vm, navController).invoke(this, it)
            }
            composable(
                Route.PlaylistDetail.route,
                arguments = listOf(navArgument("id") { type = NavType.LongType })
            ) {
                PlaylistDetailDestinationContent(vm, navController).invoke(this, it)
            }
            composable(
                Route.Browse.route,
                arguments = listOf(navArgument("tree") { type = NavType.StringType })
            ) {
                // A missing tree argument is passed on as an empty string.
                BrowseScreen(vm, it.arguments?.getString("tree").orEmpty()) { navController.popBackStack() }
            }
            composable(Route.Equalizer.route) {
                EqualizerScreen(vm, onBack = { navController.popBackStack() })
            }
        }
    }
}

/**
 * Veiled tab switch. The veil fades in over 96 ms, the back stack changes while the page is
 * covered, one frame passes, and the veil fades out over 190 ms, about 300 ms in all. Calls made
 * while a switch is running are dropped.
 */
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
    // Checked before launching. The flag is set at the start of the coroutine and cleared in
    // finally.
    if (pageTransitionRunning.value) return
    scope.launch {
        pageTransitionRunning.value = true
        try {
            pageTransitionVeil.animateTo(1f, tween(96, easing = transitionIn))

            // If the target already has an entry on the back stack, popping back to it reuses that
            // entry. popBackStack returns false when no such entry exists, and it is skipped when
            // the target is the current route. Example: on Settings with Home beneath it, choosing
            // Home pops Settings and shows the existing Home entry.
            val poppedToExisting = currentRoute != route.route &&
                    navController.popBackStack(route.route, inclusive = false)

            if (!poppedToExisting) {
                // Otherwise the target is navigated to fresh. Reselecting the current route pops
                // it and pushes a new instance. A different tab is pushed above Home, with
                // everything above Home popped and not saved. launchSingleTop prevents a duplicate
                // copy on top, and restoreState = false ignores any earlier saved state.
                navController.navigate(route.route) {
                    if (currentRoute == route.route) {
                        popUpTo(route.route) { inclusive = true }
                    } else {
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
            // The flag is cleared in finally, so a cancelled switch does not block later ones. The
            // veil is also snapped to 0 if its fade did not finish.
            pageTransitionRunning.value = false
            if (pageTransitionVeil.value != 0f) pageTransitionVeil.snapTo(0f)
        }
    }
}

/**
 * Mini player bar; nothing is drawn while no track is current. rise is 1 when the bar is visible
 * and 0 while Now Playing is in front. At 0 the bar sits 30 dp lower, scaled to 0.975 and fully
 * transparent; at 1 it is in place, full size and opaque.
 */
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
    if (state.currentTrack == null) return
    // Quick tween out while Now Playing is shown, spring back otherwise.
    val rise by animateFloatAsState(
        targetValue = if (showNowPlaying) 0f else 1f,
        animationSpec = if (showNowPlaying)
            tween(180, easing = CubicBezierEasing(0.4f, 0f, 1f, 1f))
        else
            spring(dampingRatio = 0.76f, stiffness = Spring.StiffnessMediumLow),
        label = "mini-player-rise-reveal"
    )
    // 30 dp converted to px for the slide, for example 90 px at density 3.
    val riseDistance = with(LocalDensity.current) { 30.dp.toPx() }
    val shape = RoundedCornerShape(24.dp)
    // Callbacks are remembered per view model, so PlayerBar receives the same function references
    // across recompositions. The artwork alpha drops to 0 while the hero overlay stands in for it.
    PlayerBar(
        state = state,
        onOpen = onOpen,
        onToggle = remember(vm) { vm::toggle },
        onPrevious = remember(vm) { vm::previous },
        onNext = remember(vm) { vm::next },
        onArtworkBounds = onArtworkBoundsChanged,
        artworkAlpha = if (hideArtwork) 0f else 1f,
        modifier = Modifier
            .graphicsLayer {
                // Spring overshoot can push rise past 1, which gives a small negative translation
                // for a moment. The alpha is clamped, so it stays within 0 to 1.
                translationY = riseDistance * (1f - rise)
                scaleX = lerp(0.975f, 1f, rise)
                scaleY = lerp(0.975f, 1f, rise)
                alpha = rise.coerceIn(0f, 1f)
            }
            .clip(shape)
            .hazeEffect(hazeState, glassStyle)
    )
}

/**
 * Linear interpolation with the fraction clamped to 0..1. Example: start 0.975, stop 1 and
 * fraction 0.5 give 0.9875; fraction 1.2 gives 1.
 */
private fun lerp(start: Float, stop: Float, fraction: Float): Float =
    start + (stop - start) * fraction.coerceIn(0f, 1f)

/**
 * Fixed 96 dp navigation rail with the app title and the shared routes. Spacing is compact on
 * landscape screens under 420 dp tall.
 */
@Composable
private fun AppleMusicSidebar(currentRoute: String?, onNavigate: (Route) -> Unit) {
    val config = LocalConfiguration.current
    // Short landscape screens get tighter vertical spacing.
    val compact = config.orientation == Configuration.ORIENTATION_LANDSCAPE &&
        config.screenHeightDp < 420
    NavigationRail(
        modifier = Modifier
            .width(96.dp)
            .fillMaxHeight(),
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Spacer(Modifier.height(if (compact) 2.dp else 12.dp))
        Text(
            "Cydario",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(vertical = if (compact) 6.dp else 18.dp),
        )
        // Selection is an exact route match, so a detail route highlights no item. A route icon
        // may be an Int drawable resource id or an ImageVector; any other type makes the cast in
        // the icon slot throw.
        sidebarRoutes.forEach { route ->
            NavigationRailItem(
                selected = currentRoute == route.route,
                onClick = { onNavigate(route) },
                icon = {
                    val icon: Any = route.icon
                    if (icon is Int) {
                        Icon(painterResource(icon), null, modifier = Modifier.size(24.dp))
                    } else {
                        Icon(icon as androidx.compose.ui.graphics.vector.ImageVector, null, modifier = Modifier.size(24.dp))
                    }
                },
                label = { Text(route.label) },
            )
        }
    }
}

/**
 * Small accessors that only read or write a holder's value. The MutableState or State passed in
 * remains the only storage.
 */
private fun getBackStackEntry(backStack: State<NavBackStackEntry?>): NavBackStackEntry? = backStack.value
private fun isPermissionAsked(permissionAsked: MutableState<Boolean>): Boolean = permissionAsked.value
private fun setPermissionAsked(permissionAsked: MutableState<Boolean>, value: Boolean) { permissionAsked.value = value }
private fun isShowNowPlaying(showNowPlaying: MutableState<Boolean>): Boolean = showNowPlaying.value
internal fun setShowNowPlaying(showNowPlaying: MutableState<Boolean>, value: Boolean) { showNowPlaying.value = value }

private fun setMiniArtworkBounds(miniArtworkBounds: MutableState<Rect?>, rect: Rect?) {
    miniArtworkBounds.value = rect
}

private fun getMiniArtworkBounds(miniArtworkBounds: MutableState<Rect?>): Rect? {
    return miniArtworkBounds.value
}

private fun getPlayerArtworkBounds(playerArtworkBounds: MutableState<Rect?>): Rect? {
    return playerArtworkBounds.value
}

internal fun setPlayerArtworkBounds(playerArtworkBounds: MutableState<Rect?>, rect: Rect?) {
    playerArtworkBounds.value = rect
}

private fun isArtworkHeroActive(artworkHeroActive: MutableState<Boolean>): Boolean = artworkHeroActive.value
internal fun setArtworkHeroActive(artworkHeroActive: MutableState<Boolean>, value: Boolean) { artworkHeroActive.value = value }
private fun getPlayerArtistDetail(playerArtistDetail: MutableState<String?>): String? = playerArtistDetail.value
internal fun setPlayerArtistDetail(playerArtistDetail: MutableState<String?>, value: String?) { playerArtistDetail.value = value }
private fun getPlayerAlbumDetail(playerAlbumDetail: MutableState<Pair<String, String>?>): Pair<String, String>? = playerAlbumDetail.value
internal fun setPlayerAlbumDetail(playerAlbumDetail: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { playerAlbumDetail.value = value }
private fun getPlayerOnlineArtistDetail(playerOnlineArtistDetail: MutableState<Pair<String, String>?>): Pair<String, String>? = playerOnlineArtistDetail.value
internal fun setPlayerOnlineArtistDetail(playerOnlineArtistDetail: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { playerOnlineArtistDetail.value = value }
private fun getPlayerOnlineAlbumDetail(playerOnlineAlbumDetail: MutableState<Pair<String, String>?>): Pair<String, String>? = playerOnlineAlbumDetail.value
internal fun setPlayerOnlineAlbumDetail(playerOnlineAlbumDetail: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { playerOnlineAlbumDetail.value = value }
private fun isHidePlayerDetailForNowPlaying(hidePlayerDetailForNowPlaying: MutableState<Boolean>): Boolean = hidePlayerDetailForNowPlaying.value
internal fun setHidePlayerDetailForNowPlaying(hidePlayerDetailForNowPlaying: MutableState<Boolean>, value: Boolean) { hidePlayerDetailForNowPlaying.value = value }
/**
 * Same rule as the local clearPlayerDetailTargets in AppRoot, for callers that hold the four
 * holders instead of delegated variables.
 */
private fun clearPlayerDetailTargets(
    playerArtistDetail: MutableState<String?>,
    playerAlbumDetail: MutableState<Pair<String, String>?>,
    playerOnlineArtistDetail: MutableState<Pair<String, String>?>,
    playerOnlineAlbumDetail: MutableState<Pair<String, String>?>
) {
    setPlayerArtistDetail(playerArtistDetail, null)
    setPlayerAlbumDetail(playerAlbumDetail, null)
    setPlayerOnlineArtistDetail(playerOnlineArtistDetail, null)
    setPlayerOnlineAlbumDetail(playerOnlineAlbumDetail, null)
}

/**
 * Holder-based forms of AppRoot's show functions, in the same order: clear every target, set one,
 * unhide the detail, stop the hero.
 */
private fun showLocalArtistDetail(
    playerArtistDetail: MutableState<String?>,
    playerAlbumDetail: MutableState<Pair<String, String>?>,
    playerOnlineArtistDetail: MutableState<Pair<String, String>?>,
    playerOnlineAlbumDetail: MutableState<Pair<String, String>?>,
    hidePlayerDetailForNowPlaying: MutableState<Boolean>,
    artworkHeroActive: MutableState<Boolean>,
    artist: String
) {
    clearPlayerDetailTargets(
        playerArtistDetail,
        playerAlbumDetail,
        playerOnlineArtistDetail,
        playerOnlineAlbumDetail
    )
    setPlayerArtistDetail(playerArtistDetail, artist)
    setHidePlayerDetailForNowPlaying(hidePlayerDetailForNowPlaying, false)
    setArtworkHeroActive(artworkHeroActive, false)
}

private fun showLocalAlbumDetail(
    playerArtistDetail: MutableState<String?>,
    playerAlbumDetail: MutableState<Pair<String, String>?>,
    playerOnlineArtistDetail: MutableState<Pair<String, String>?>,
    playerOnlineAlbumDetail: MutableState<Pair<String, String>?>,
    hidePlayerDetailForNowPlaying: MutableState<Boolean>,
    artworkHeroActive: MutableState<Boolean>,
    album: String,
    artist: String
) {
    clearPlayerDetailTargets(
        playerArtistDetail,
        playerAlbumDetail,
        playerOnlineArtistDetail,
        playerOnlineAlbumDetail
    )
    setPlayerAlbumDetail(playerAlbumDetail, album to artist)
    setHidePlayerDetailForNowPlaying(hidePlayerDetailForNowPlaying, false)
    setArtworkHeroActive(artworkHeroActive, false)
}

/**
 * Online variants store the id together with the display name as a pair, with the id first.
 */
internal fun showOnlineArtistDetail(
    playerArtistDetail: MutableState<String?>,
    playerAlbumDetail: MutableState<Pair<String, String>?>,
    playerOnlineArtistDetail: MutableState<Pair<String, String>?>,
    playerOnlineAlbumDetail: MutableState<Pair<String, String>?>,
    hidePlayerDetailForNowPlaying: MutableState<Boolean>,
    artworkHeroActive: MutableState<Boolean>,
    artistId: String,
    artistName: String
) {
    clearPlayerDetailTargets(
        playerArtistDetail,
        playerAlbumDetail,
        playerOnlineArtistDetail,
        playerOnlineAlbumDetail
    )
    setPlayerOnlineArtistDetail(playerOnlineArtistDetail, artistId to artistName)
    setHidePlayerDetailForNowPlaying(hidePlayerDetailForNowPlaying, false)
    setArtworkHeroActive(artworkHeroActive, false)
}

internal fun showOnlineAlbumDetail(
    playerArtistDetail: MutableState<String?>,
    playerAlbumDetail: MutableState<Pair<String, String>?>,
    playerOnlineArtistDetail: MutableState<Pair<String, String>?>,
    playerOnlineAlbumDetail: MutableState<Pair<String, String>?>,
    hidePlayerDetailForNowPlaying: MutableState<Boolean>,
    artworkHeroActive: MutableState<Boolean>,
    albumId: String,
    albumName: String
) {
    clearPlayerDetailTargets(
        playerArtistDetail,
        playerAlbumDetail,
        playerOnlineArtistDetail,
        playerOnlineAlbumDetail
    )
    setPlayerOnlineAlbumDetail(playerOnlineAlbumDetail, albumId to albumName)
    setHidePlayerDetailForNowPlaying(hidePlayerDetailForNowPlaying, false)
    setArtworkHeroActive(artworkHeroActive, false)
}

/**
 * Accessors for the search, home menu, page transition, delete retry and queue feedback holders.
 * Each is a direct read or write.
 */
private fun isShowSearch(showSearch: MutableState<Boolean>): Boolean = showSearch.value
internal fun setShowSearch(showSearch: MutableState<Boolean>, value: Boolean) { showSearch.value = value }
private fun isShowHomeMenu(showHomeMenu: MutableState<Boolean>): Boolean = showHomeMenu.value
internal fun setShowHomeMenu(showHomeMenu: MutableState<Boolean>, value: Boolean) { showHomeMenu.value = value }
private fun isPageTransitionRunning(pageTransitionRunning: MutableState<Boolean>): Boolean = pageTransitionRunning.value
private fun setPageTransitionRunning(pageTransitionRunning: MutableState<Boolean>, value: Boolean) { pageTransitionRunning.value = value }
internal fun isLegacyDeleteRetry(legacyDeleteRetry: MutableState<Boolean>): Boolean = legacyDeleteRetry.value
internal fun setLegacyDeleteRetry(legacyDeleteRetry: MutableState<Boolean>, value: Boolean) { legacyDeleteRetry.value = value }
internal fun getQueueFeedbackText(queueFeedbackText: MutableState<String>): String = queueFeedbackText.value
internal fun setQueueFeedbackText(queueFeedbackText: MutableState<String>, value: String) { queueFeedbackText.value = value }
private fun isShowQueueFeedback(showQueueFeedback: MutableState<Boolean>): Boolean = showQueueFeedback.value
internal fun setShowQueueFeedback(showQueueFeedback: MutableState<Boolean>, value: Boolean) { showQueueFeedback.value = value }
/**
 * Getters for read-only State values collected from flows. Each returns whatever the State
 * currently holds, null included.
 */
private fun getTrackToAddToPlaylist(trackToAddToPlaylist: State<Track?>): Track? = trackToAddToPlaylist.value
private fun getTrackToDelete(trackToDelete: State<Track?>): Track? = trackToDelete.value
internal fun getThemeMode(themeMode: State<String?>): String? = themeMode.value
private fun getNowPlayingTrackId(nowPlayingTrackId: State<Long?>): Long? = nowPlayingTrackId.value
private fun getHeroTrack(heroTrack: State<Track?>): Track? = heroTrack.value

// Result of the system delete confirmation: deletes the pending track when approved,
// otherwise clears the legacy retry flag.
private fun onDeleteResult(
    vm: AppViewModel,
    scope: CoroutineScope,
    context: Context,
    legacyDeleteRetry: MutableState<Boolean>,
    result: ActivityResult
) {
    // The track is read from the view model when the result arrives, not captured at launch time.
    // If it has been cleared meanwhile, nothing is deleted and only the flag is reset.
    val track = vm.trackToDelete.value
    if (result.resultCode == Activity.RESULT_OK && track != null) {
        scope.launch {
            deleteTrackCoroutine(vm, track, context, legacyDeleteRetry)
        }
    } else {
        // A cancelled or refused request clears the legacy flag, so a later attempt on another
        // path does not run as a consent retry.
        legacyDeleteRetry.value = false
    }
}

/**
 * After the user approved: a legacy (Android 10) consent retries the delete itself, and the system's
 * delete request has already removed the file. The delete is then recorded, the track leaves the
 * queue, the dialog closes and a toast is shown. A device rescan follows unless legacyDeleteRetry
 * is set, and the flag is cleared afterwards.
 */
private suspend fun deleteTrackCoroutine(
    vm: AppViewModel,
    track: Track,
    context: Context,
    legacyDeleteRetry: MutableState<Boolean>,
) {
    // Read and cleared before any work, so even the early return below leaves the flag false.
    val legacy = legacyDeleteRetry.value
    legacyDeleteRetry.value = false
    // On the Android 10 consent path the file still exists, so it is deleted now. If no row was
    // deleted, the function stops, leaving the dialog open and nothing recorded.
    if (legacy && context.contentResolver.delete(Uri.parse(track.uri), null, null) <= 0) return
    vm.confirmPlatformDeletion(track)
    // The queue and the toast belong to the main thread, whichever thread the database resumed on.
    withContext(Dispatchers.Main) {
        vm.playback.removeFromQueue(track.id)
        vm.dismissDeleteFile()
        Toast.makeText(context, context.getString(R.string.delete_success), Toast.LENGTH_SHORT).show()
    }
    // Only the system delete request path rescans. The legacy path deleted through the content
    // resolver itself and skips the rescan.
    if (!legacy) ServiceLocator.scanner.requestFullScan()
}

/**
 * Laid out at the target bounds, then scaled and shifted through a graphics layer so that it
 * covers the source bounds at progress 0 and the target at 1. Without source bounds nothing is
 * drawn; without target bounds it sits on the source at scale 1.
 */
@Composable
private fun ArtworkHeroOverlay(
    artworkUri: String?,
    source: Rect?,
    target: Rect?,
    progress: Animatable<Float, AnimationVector1D>,
) {
    val from = source ?: return
    val to = target ?: from
    val density = LocalDensity.current
    // Sizes are kept at least 1 px so the ratios below never divide by zero, and the scales are
    // kept at least 0.01.
    val toWidth = to.width.coerceAtLeast(1f)
    val toHeight = to.height.coerceAtLeast(1f)
    val fromScaleX = (from.width / toWidth).coerceAtLeast(0.01f)
    val fromScaleY = (from.height / toHeight).coerceAtLeast(0.01f)
    // Offset between the two centers. The layer scales around its own center, so translating by
    // this distance at t = 0 puts the overlay's center on the source center. Example: a 48x48
    // source centered at (100, 2000) and a 600x600 target centered at (540, 700) give scale 0.08,
    // dx -440 and dy 1300; halfway, the scale is 0.54 and the shift is (-220, 650).
    val dx = from.center.x - to.center.x
    val dy = from.center.y - to.center.y
    val overlayShape = RoundedCornerShape(24.dp)

    Box(
        modifier = Modifier
            .zIndex(30f)
            .offset { IntOffset(to.left.roundToInt(), to.top.roundToInt()) }
            .size(
                width = with(density) { toWidth.toDp() },
                height = with(density) { toHeight.toDp() },
            )
            // Laid out at the target bounds; scaled and shifted back towards the source bounds until progress reaches 1.
            .graphicsLayer {
                val t = progress.value
                scaleX = fromScaleX * (1f - t) + t
                scaleY = fromScaleY * (1f - t) + t
                translationX = dx * (1f - t)
                translationY = dy * (1f - t)
                shape = overlayShape
                clip = true
                // The shadow fades from 10 dp at the start to none on arrival.
                shadowElevation = 10.dp.toPx() * (1f - t)
            }
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // Without an artwork URI, a music note icon is shown on the surfaceVariant background.
        if (artworkUri != null) {
            AsyncImage(
                model = artworkUri,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                imageVector = Icons.Rounded.MusicNote,
                contentDescription = null,
                modifier = Modifier.size(72.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// Home destination content; its callbacks open the search and the home menu.
internal class HomeDestinationContent(
    private val vm: AppViewModel,
    private val showSearch: MutableState<Boolean>,
    private val showHomeMenu: MutableState<Boolean>
) {

    /**
     * Both callbacks are remembered without keys and capture the holders given at construction.
     */
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val openSearch = remember {
            { showSearch.value = true }
        }
        val openHomeMenu = remember {
            { showHomeMenu.value = true }
        }
        HomeScreen(vm, openSearch, openHomeMenu)
    }
}

// Artist detail destination content; the artist name comes URL-encoded in the "artist" argument.
internal class ArtistDetailDestinationContent(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {

    /**
     * A missing argument becomes an empty artist name after decoding. The back action pops this
     * entry.
     */
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val arguments = entry.arguments
        val artist = Uri.decode(arguments?.getString("artist") ?: "")
        val navHostController = navController
        ArtistDetailScreen(vm, artist) {
            navHostController.popBackStack()
        }
    }
}

// Folder tracks destination content; the folder comes URL-encoded in the "folder" argument.
internal class FolderTracksDestinationContent(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {

    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val arguments = entry.arguments
        val folder = Uri.decode(arguments?.getString("folder") ?: "")
        val navHostController = navController
        FolderTracksScreen(vm, folder) {
            navHostController.popBackStack()
        }
    }
}

// Playlist detail destination content; the playlist id comes in the "id" argument.
internal class PlaylistDetailDestinationContent(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {

    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val arguments = entry.arguments
        // Without an arguments bundle, the id falls back to 0.
        val id = arguments?.getLong("id") ?: 0L
        val navHostController = navController
        PlaylistDetailScreen(vm, id) {
            navHostController.popBackStack()
        }
    }
}

// Maps each playback state to the id of its current track.
class CurrentTrackIdCollector<T>(collector: FlowCollector<Long?>) : FlowCollector<T> {

    internal val downstream: FlowCollector<Long?> = collector

    /**
     * Each value must be a PlaybackUiState, or the cast throws ClassCastException. A state with no
     * current track emits null.
     */
    override suspend fun emit(value: T) {
        val currentTrack = (value as PlaybackUiState).currentTrack
        downstream.emit(currentTrack?.id)
    }
}

// Maps each playback state to its current track.
class CurrentTrackCollector<T>(collector: FlowCollector<Track?>) : FlowCollector<T> {

    internal val downstream: FlowCollector<Track?> = collector

    /**
     * Same cast rule; emits the track itself, or null when no track is current.
     */
    override suspend fun emit(value: T) {
        downstream.emit((value as PlaybackUiState).currentTrack)
    }
}

// Shows the queue feedback message for a short while, then hides it.
internal class AppRootQueueFeedback(
    private val queueFeedbackText: MutableState<String>,
    private val showQueueFeedback: MutableState<Boolean>
) : suspend (String) -> Unit {

    /**
     * Sets the text, shows the pill, waits 1650 ms and hides it. The hide step runs only if the
     * wait completes.
     */
    override suspend fun invoke(message: String) {
        queueFeedbackText.value = message
        showQueueFeedback.value = true
        delay(1650L)
        showQueueFeedback.value = false
    }
}

/**
 * Invokable wrapper around AlbumDetailScreen for the player-level album page. Its back action
 * clears the holder, which removes the surface AppRoot composes from it.
 */
internal class AppRootAlbumDetail(
    private val vm: AppViewModel,
    private val album: String,
    private val albumArtist: String,
    private val playerAlbumDetail: MutableState<Pair<String, String>?>
) {
    @Composable
    operator fun invoke() {
        AlbumDetailScreen(
            vm,
            album,
            albumArtist,
            true,
            onBack = remember { { playerAlbumDetail.value = null } },
        )
    }
}

/**
 * Same shape for a local artist page; the third argument to ArtistDetailScreen is always true.
 */
internal class AppRootArtistDetail(
    private val vm: AppViewModel,
    private val artist: String,
    private val playerArtistDetail: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        ArtistDetailScreen(
            vm,
            artist,
            true,
            onBack = remember { { playerArtistDetail.value = null } },
        )
    }
}

/**
 * Online album page: albumId is used for loading and albumName for display. Back clears the online
 * album holder.
 */
internal class AppRootOnlineAlbumDetail(
    private val vm: AppViewModel,
    private val albumId: String,
    private val albumName: String,
    private val playerOnlineAlbumDetail: MutableState<Pair<String, String>?>
) {
    @Composable
    operator fun invoke() {
        OnlineAlbumDetailScreen(
            vm,
            albumId,
            albumName,
            onBack = remember { { playerOnlineAlbumDetail.value = null } },
        )
    }
}

/**
 * Online artist page: artistId is used for loading and artistName for display. Back clears the
 * online artist holder.
 */
internal class AppRootOnlineArtistDetail(
    private val vm: AppViewModel,
    private val artistId: String,
    private val artistName: String,
    private val playerOnlineArtistDetail: MutableState<Pair<String, String>?>
) {
    @Composable
    operator fun invoke() {
        OnlineArtistDetailScreen(
            vm,
            artistId,
            artistName,
            onBack = remember { { playerOnlineArtistDetail.value = null } },
        )
    }
}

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
    // The dimmed backdrop takes taps anywhere outside the search card and closes the search. Its
    // indication is null, so the tap shows no ripple.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val dismissSource = remember { MutableInteractionSource() }
        Box(
            Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = 0.14f))
                .clickable(interactionSource = dismissSource, indication = null) { showSearch.value = false },
        )

        val searchShape = RoundedCornerShape(26.dp)
        // 10 dp of top room in landscape and 28 dp otherwise, below the status bar.
        val topClearance = if (isLandscape) 10.dp else 28.dp
        // Library actions close the search. Online picks set a player-level detail target, whose
        // surface is drawn over this overlay. Resolved local picks navigate the NavHost with
        // URL-encoded names. The online and resolved paths leave showSearch unchanged.
        SearchScreen(
            vm = model,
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

/**
 * Theme menu card, 188 dp wide, with the glass blur. Each row pairs a stored mode key (system,
 * light or dark) with a label and an icon, and the row matching themeMode is tinted and checked.
 */
private class HomeMenuContent(
    private val menuShape: RoundedCornerShape,
    private val hazeState: HazeState,
    private val glassStyle: HazeStyle,
    private val vm: AppViewModel,
    private val themeMode: State<String>,
    private val showHomeMenu: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Column(
            Modifier
                .width(188.dp)
                .clip(menuShape)
                .hazeEffect(hazeState, glassStyle)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.15f),
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.055f),
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.08f)
                        )
                    )
                )
                .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.16f), menuShape)
                .padding(6.dp)
        ) {
            listOf(
                Triple("system", "跟随系统", Icons.Rounded.BrightnessAuto),
                Triple("light", "日间模式", Icons.Rounded.LightMode),
                Triple("dark", "夜间模式", Icons.Rounded.DarkMode)
            ).forEach { (mode, text, icon) ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(15.dp))
                        .background(
                            if (themeMode.value == mode) {
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.13f)
                            } else {
                                Color.Transparent
                            }
                        )
                        .clickable {
                            // The menu closes right after the mode is stored. The highlight moves
                            // once the view model publishes the new themeMode.
                            vm.setThemeMode(mode)
                            showHomeMenu.value = false
                        }
                        .padding(horizontal = 13.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(icon, null, tint = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.width(11.dp))
                    Text(text, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
                    if (themeMode.value == mode) {
                        Icon(Icons.Rounded.Check, null, tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }
}

/** Resets the artwork hero progress and bounds, then activates the hero and shows the now-playing screen. */
internal suspend fun runArtworkHeroEntrance(
    artworkHeroProgress: Animatable<Float, AnimationVector1D>,
    playerArtworkBounds: MutableState<Rect?>,
    artworkHeroActive: MutableState<Boolean>,
    showNowPlaying: MutableState<Boolean>,
) {
    // The order matters here. The progress is snapped before the flag turns on, so the overlay's
    // first frame is at the source. The bounds are cleared so the hero effect waits for the
    // freshly laid-out sheet.
    artworkHeroProgress.snapTo(0f)
    playerArtworkBounds.value = null
    artworkHeroActive.value = true
    showNowPlaying.value = true
}

// 将封面 Hero 进度重置为 0，然后激活 Hero 并隐藏播放详情。
private suspend fun revealArtworkHero(
    artworkHeroProgress: Animatable<Float, AnimationVector1D>,
    artworkHeroActive: MutableState<Boolean>,
    hidePlayerDetailForNowPlaying: MutableState<Boolean>
) {
    // Unlike runArtworkHeroEntrance, this keeps playerArtworkBounds, for a sheet that is already
    // laid out and only hidden behind a detail.
    artworkHeroProgress.snapTo(0f)
    artworkHeroActive.value = true
    hidePlayerDetailForNowPlaying.value = true
}

/**
 * Confirm button for the delete dialog; the path depends on API level and URI. Android 11+
 * MediaStore URIs go through the system delete request. Android 10 deletes directly and asks for
 * consent on RecoverableSecurityException. Anything else uses vm.deleteFileDirect. Both launched
 * requests report back to onDeleteResult.
 */
internal class AppRootDeleteButton(
    private val track: Track,
    private val context: Context,
    private val deleteLauncher: androidx.activity.compose.ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val legacyDeleteRetry: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            remember(track, context, deleteLauncher, scope, vm) {
                {
                    val uri = Uri.parse(track.uri)
                    // "media" is the MediaStore authority. createDeleteRequest shows the system
                    // confirmation and deletes the item on approval, so the app only records the
                    // result afterwards.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && uri.scheme == "content" && uri.authority == "media") {
                        // The system asks the user to confirm the deletion of the media item.
                        val pendingIntent = android.provider.MediaStore.createDeleteRequest(context.contentResolver, listOf(uri))
                        deleteLauncher.launch(IntentSenderRequest.Builder(pendingIntent.intentSender).build())
                    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && uri.scheme == "content" && uri.authority == "media") {
                        try {
                            // A zero row count without an exception does nothing, and the dialog
                            // stays open.
                            val deleted = context.contentResolver.delete(uri, null, null) > 0
                            if (deleted) {
                                scope.launch {
                                    vm.confirmPlatformDeletion(track)
                                    vm.playback.removeFromQueue(track.id)
                                    vm.dismissDeleteFile()
                                    Toast.makeText(context, "音频文件已删除", Toast.LENGTH_SHORT).show()
                                }
                            }
                        } catch (e: android.app.RecoverableSecurityException) {
                            // Files owned by other apps need the user's consent; retry after it is granted.
                            legacyDeleteRetry.value = true
                            // The flag is set before the consent is launched, so onDeleteResult
                            // sees it and deleteTrackCoroutine repeats the delete after approval.
                            val action = e.userAction
                            deleteLauncher.launch(IntentSenderRequest.Builder(action.actionIntent.intentSender).build())
                        }
                    } else {
                        // Direct deletion for other API levels or non-MediaStore URIs. On failure
                        // the dialog stays open and a long toast is shown.
                        scope.launch {
                            val deleted = vm.deleteFileDirect(track)
                            if (deleted) {
                                vm.playback.removeFromQueue(track.id)
                                Toast.makeText(context, "音频文件已删除", Toast.LENGTH_SHORT).show()
                                vm.dismissDeleteFile()
                            } else {
                                Toast.makeText(context, "删除失败：文件权限不足", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            },
            content = { Text("删除") },
        )
    }
}

/**
 * Function object used for both of the dialog's dismiss paths. Each call asks the view model to
 * drop the pending delete.
 */
internal class DismissDeleteFileAction(
    private val vm: AppViewModel
) : () -> Unit {
    override fun invoke() {
        vm.dismissDeleteFile()
    }
}
