package com.cydario.music.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import com.cydario.music.data.online.NeteaseAlbum
import com.cydario.music.data.online.NeteaseAlbumDetail
import com.cydario.music.data.online.NeteaseArtistDetail
import com.cydario.music.data.online.NeteaseSong
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.components.LocalFloatingIslandClearance
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@Composable
private fun DetailTop(title: String, onBack: () -> Unit, action: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { backIcon() }
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
        action()
    }
}

/** A Netease album: header, then its songs; a tap plays the album from that song. */
@Composable
fun OnlineAlbumDetailScreen(vm: AppViewModel, albumId: String, albumName: String, onBack: () -> Unit) {
    val result by produceState<OnlineResult<NeteaseAlbumDetail>?>(null, albumId) { value = vm.neteaseRepo.albumDetail(albumId) }
    // Known once the account's collected albums have loaded; signed out, nothing is offered.
    val collected = remember(albumId) { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(albumId) {
        collected.value = (vm.neteaseRepo.subscribedAlbums() as? OnlineResult.Success)?.value?.items?.any { it.id == albumId }
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        DetailTop(albumName, onBack) {
            if (collected.value == false) TextButton(onClick = {
                scope.launch {
                    val r = vm.neteaseRepo.setAlbumSubscribed(albumId, true)
                    if (r is OnlineResult.Success) collected.value = true
                    Toast.makeText(context, (r as? OnlineResult.Failure)?.let { onlineMessage(it.reason) } ?: "已收藏专辑", Toast.LENGTH_SHORT).show()
                }
            }) { Text("收藏专辑") }
        }
        when (val r = result) {
            null -> Text("加载中…")
            is OnlineResult.Failure -> Text(onlineMessage(r.reason))
            is OnlineResult.Success -> LazyColumn(contentPadding = PaddingValues(bottom = LocalFloatingIslandClearance.current)) {
                AlbumDetailItem(r.value)(this)
                val item = OnlineAlbumSongItem(r.value.songs, vm, r.value)
                items(r.value.songs.size, key = { r.value.songs[it].id }) { index -> item(this, index) }
            }
        }
    }
}

/** A Netease artist: header, hot songs, albums, then all songs paged as the end comes into view. */
@Composable
fun OnlineArtistDetailScreen(vm: AppViewModel, artistId: String, artistName: String, onBack: () -> Unit) {
    val selectedAlbum = remember { mutableStateOf<NeteaseAlbum?>(null) }
    selectedAlbum.value?.let { album ->
        OnlineAlbumDetailScreen(vm, album.id, album.name, onBack = { selectedAlbum.value = null })
        return
    }
    val result by produceState<OnlineResult<NeteaseArtistDetail>?>(null, artistId) { value = vm.neteaseRepo.artistDetail(artistId) }
    val allSongs = remember(artistId) { mutableStateOf<List<NeteaseSong>>(emptyList()) }
    val loading = remember(artistId) { mutableStateOf(false) }
    val hasMore = remember(artistId) { mutableStateOf(true) }
    val nextPage = remember(artistId) { mutableIntStateOf(0) }
    val error = remember(artistId) { mutableStateOf<String?>(null) }
    val allExpanded = remember { mutableStateOf(true) }
    val descriptionExpanded = remember(artistId) { mutableStateOf(false) }
    val descriptionOverflow = remember(artistId) { mutableStateOf(false) }
    val listState = rememberLazyListState()
    LaunchedEffect(artistId, listState) {
        snapshotFlow { listState.layoutInfo.let { (it.visibleItemsInfo.lastOrNull()?.index ?: 0) >= it.totalItemsCount - 3 } }
            .distinctUntilChanged()
            .collect(ArtistSongsNearEndCollector(vm, artistId, loading, hasMore, allSongs, nextPage, error))
    }
    Column(Modifier.fillMaxSize()) {
        DetailTop(artistName, onBack)
        when (val r = result) {
            null -> Text("加载中…")
            is OnlineResult.Failure -> Text(onlineMessage(r.reason))
            is OnlineResult.Success -> LazyColumn(state = listState, contentPadding = PaddingValues(bottom = LocalFloatingIslandClearance.current)) {
                val data = r.value
                item { with(ArtistDetailItem(data, descriptionExpanded, descriptionOverflow)) { Item() } }
                item { ArtistHotSongsHeader(data)(this) }
                itemsIndexed(data.hotSongs, key = { _, s -> "hot:" + s.id }) { index, song ->
                    OnlineSongListRow(vm, song, onClick = { PlayHotSongsAction(vm, data.hotSongs, index, data)() })
                }
                if (data.albums.isNotEmpty()) item { ArtistAlbumsItem(data, selectedAlbum)(this) }
                item { ArtistAllSongsHeader(allSongs.value, data)(this) }
                item { AllSongsToggleButton(allExpanded)(this) }
                if (allExpanded.value) {
                    itemsIndexed(allSongs.value, key = { _, s -> "all:" + s.id }) { index, song ->
                        OnlineSongListRow(vm, song, onClick = { PlayAllSongsAction(vm, allSongs.value, index, data)() })
                    }
                }
                error.value?.let { item { Text(it) } }
            }
        }
    }
}
