/*
 * Composes the home screen as one lazy list. It holds a top bar, a row per smart list, and online
 * sections. Each online list is fetched once per view model through produceState, and any result
 * other than Success becomes an empty list, which hides that section. Recent songs come from a
 * repository state flow instead. Opening a playlist replaces the whole list with its detail until
 * back or close clears openPlaylist. SmartRow keeps its own display order and animates a tapped
 * recent track to the front, through SmartRowPlayClick and SmartRowMoveLayer.
 */
package com.cydario.music.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cydario.music.data.model.PlaybackSourceMode
import com.cydario.music.data.model.Track
import com.cydario.music.data.online.NeteasePlaylist
import com.cydario.music.data.online.NeteaseSong
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.data.online.toPlayableItem
import com.cydario.music.data.repository.SmartKind
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.components.Artwork
import com.cydario.music.ui.components.LocalFloatingIslandClearance
import com.cydario.music.ui.components.rememberAlbumArt
import kotlinx.coroutines.launch

/**
 * Home: search and menu, private FM, a row per smart list, and online: the daily songs, the
 * recommended and featured playlists (a tap opens one here) and the featured songs.
 */
@Composable
fun HomeScreen(vm: AppViewModel, onOpenSearch: () -> Unit, onOpenMenu: () -> Unit) {
    val scope = rememberCoroutineScope()
    var fmLoading by remember { mutableStateOf(false) }
    // Keyed on vm: fetched once while this screen is composed.
    val daily by produceState<List<NeteaseSong>>(emptyList(), vm) {
        value = (vm.neteaseRepo.dailySongs() as? OnlineResult.Success)?.value.orEmpty()
    }
    val recommended by produceState<List<NeteasePlaylist>>(emptyList(), vm) {
        value = (vm.neteaseRepo.recommendedPlaylists() as? OnlineResult.Success)?.value.orEmpty()
    }
    val featured by produceState<List<NeteasePlaylist>>(emptyList(), vm) {
        // This result wraps its list in items, unlike dailySongs.
        value = (vm.neteaseRepo.featuredPlaylists() as? OnlineResult.Success)?.value?.items.orEmpty()
    }
    val featuredSongs by produceState<List<NeteaseSong>>(emptyList(), vm) {
        value = (vm.neteaseRepo.featuredSongs() as? OnlineResult.Success)?.value?.items.orEmpty()
    }
    // The account's recent list from the server, then each online song played goes to its front.
    val recent by vm.neteaseRepo.recentSongsState.collectAsStateWithLifecycle()
    // The call's result arrives through recentSongsState, not its return value.
    LaunchedEffect(vm) { vm.neteaseRepo.recentSongs() }
    val openPlaylist = remember { mutableStateOf<NeteasePlaylist?>(null) }
    // These states sit above the early return, so they stay composed and nothing is fetched again
    // when the detail closes. BackHandler exists only while a playlist is open, so back closes the
    // detail first.
    openPlaylist.value?.let { playlist ->
        BackHandler { openPlaylist.value = null }
        OnlinePlaylistDetail(vm, playlist, onBack = { openPlaylist.value = null })
        return
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = LocalFloatingIslandClearance.current)) {
        item(key = "top") {
            Row(Modifier.fillMaxWidth().padding(start = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("主页", Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
                // Taps while loading are ignored; the flag clears once startPrivateFm returns.
                IconButton(onClick = {
                    if (!fmLoading) {
                        fmLoading = true
                        scope.launch { vm.startPrivateFm(); fmLoading = false }
                    }
                }) { PrivateFmLoadingIcon(fmLoading)() }
                IconButton(onClick = onOpenSearch) { Icon(Icons.Rounded.Search, contentDescription = "搜索") }
                IconButton(onClick = onOpenMenu) { Icon(Icons.Rounded.Menu, contentDescription = "菜单") }
            }
        }
        // Rows are keyed by kind name; a kind with no tracks draws nothing.
        items(SmartKind.entries, key = { it.name }) { kind -> SmartRow(vm, kind) }
        if (recent.isNotEmpty()) item(key = "recent") { SectionTitle("网易云最近播放", "${recent.size} 首") }
        // Key prefixes keep one song id in two sections distinct: id 42 becomes "recent:42" and
        // "daily:42".
        itemsIndexed(recent, key = { _, s -> "recent:" + s.id }) { index, song ->
            OnlineSongListRow(vm, song, onClick = {
                vm.playback.playItems(recent.map { it.toPlayableItem() }, index, "网易云最近播放", PlaybackSourceMode.Online)
            })
        }
        if (daily.isNotEmpty()) item(key = "daily") { SectionTitle("每日推荐", "${daily.size} 首") }
        itemsIndexed(daily, key = { _, s -> "daily:" + s.id }) { index, song ->
            OnlineSongListRow(vm, song, onClick = {
                vm.playback.playItems(daily.map { it.toPlayableItem() }, index, "每日推荐", PlaybackSourceMode.Online)
            })
        }
        // Both playlist sections share one layout; an empty one adds no item.
        for ((key, title, list) in listOf(Triple("recommended", "推荐歌单", recommended), Triple("featured", "精选歌单", featured))) {
            if (list.isNotEmpty()) item(key = key) {
                SectionTitle(title, "${list.size} 个")
                LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(list, key = { it.id }) { playlist ->
                        Column(Modifier.width(128.dp).clickable { openPlaylist.value = playlist }) {
                            Artwork(playlist.artworkUrl, 128, cornerRadius = 14)
                            Text(playlist.name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
        if (featuredSongs.isNotEmpty()) item(key = "featured-songs") { SectionTitle("热门歌曲", "${featuredSongs.size} 首") }
        // Same pattern as the daily section, with its own key prefix.
        itemsIndexed(featuredSongs, key = { _, s -> "featured:" + s.id }) { index, song ->
            OnlineSongListRow(vm, song, onClick = {
                vm.playback.playItems(featuredSongs.map { it.toPlayableItem() }, index, "热门歌曲", PlaybackSourceMode.Online)
            })
        }
    }
}

/** One smart list as a horizontal row; playing a track of the recent list moves it to the front. */
@Composable
private fun SmartRow(vm: AppViewModel, kind: SmartKind) {
    // Starts from an empty list, so the row stays hidden until the first emission.
    val tracks by vm.repo.observeSmart(kind).collectAsStateWithLifecycle(emptyList())
    if (tracks.isEmpty()) return
    val scope = rememberCoroutineScope()
    val rowState = rememberLazyListState()
    // Progress rests at 1f when no move is running.
    val reorderProgress = remember { Animatable(1f) }
    val movingTrackId = remember { mutableStateOf<Long?>(null) }
    val movingFromIndex = remember { mutableStateOf(-1) }
    val visualOrder = remember { mutableStateOf<List<Long>>(emptyList()) }
    val reorderLocked = remember { mutableStateOf(false) }
    // Example: visualOrder [7, 3] with tracks [3, 5, 7] shows [7, 3, 5]; ids no longer in tracks
    // drop out, and tracks not in visualOrder follow in flow order.
    val byId = tracks.associateBy { it.id }
    val shown: List<Track> = visualOrder.value.mapNotNull { byId[it] } + tracks.filterNot { it.id in visualOrder.value }
    Column {
        SectionTitle(kind.label, "${tracks.size} 首")
        LazyRow(state = rowState, contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keys by track id, so a track keeps its item while its position changes.
            itemsIndexed(shown, key = { _, t -> t.id }) { index, track ->
                val onClick = SmartRowPlayClick(
                    { list, i -> vm.playback.playTracks(list, i, kind.label) }, shown, index,
                    kind == SmartKind.RecentlyPlayed, scope, reorderLocked, reorderProgress, rowState, track,
                    movingTrackId, movingFromIndex, visualOrder,
                )
                // 124 dp is one card's 112 dp width plus the 12 dp spacing. Cards at or before the
                // moving track's start index are flagged only while a move runs.
                val layer = SmartRowMoveLayer(movingTrackId.value == track.id, 124.dp, reorderProgress.value, movingTrackId.value != null && index <= movingFromIndex.value, movingFromIndex)
                // The move is applied while drawing, so the row layout and click target stay in
                // place.
                Column(Modifier.width(112.dp).graphicsLayer(layer).clickable(onClick = onClick)) {
                    Artwork(rememberAlbumArt(track), 112)
                    Text(track.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                    Text(track.artist, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
