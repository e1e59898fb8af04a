/*
 * Shows three track-list detail screens, one each for an album, an artist and a folder, plus the
 * back-and-title row they share. Each screen collects a repository flow of tracks into state that
 * starts as an empty list. It hands that list and one LazyListState to TrackArtworkPrefetch and
 * lists the tracks in a LazyColumn keyed by track id. Tapping a row calls vm.playback.playTracks
 * with the whole list, the tapped index and a context label. The album screen adds artwork, a
 * summary line and play and shuffle buttons, and the artist screen loads a profile asynchronously
 * and keeps per-artist introduction flags.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.cydario.music.artist.ArtistProfile
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.components.Artwork
import com.cydario.music.ui.components.LocalFloatingIslandClearance
import com.cydario.music.ui.components.TrackArtworkPrefetch
import com.cydario.music.ui.components.rememberAlbumArt

/**
 * Album and artist together select the tracks. Blank names are replaced with fallback labels only
 * for display, while the playback labels use the raw album string.
 */
@Composable
fun AlbumDetailScreen(
    vm: AppViewModel,
    album: String,
    artist: String,
    applyStatusBarPadding: Boolean = false,
    onBack: () -> Unit,
) {
    // Until the flow first emits, tracks is empty, so the count reads 0, the artwork gets a null
    // track and both play buttons do nothing.
    val tracks by vm.repo.observeByAlbum(album, artist).collectAsStateWithLifecycle(emptyList())
    val listState = rememberLazyListState()
    // Most frequent positive release year among the album's tracks
    val releaseYear = tracks.asSequence()
        .map { it.year }
        .filter { it > 0 }
        .groupingBy { it }
        .eachCount()
        .maxByOrNull { it.value }
        ?.key
    // The same listState is given to the prefetcher and to the LazyColumn below, so both see one
    // scroll state.
    TrackArtworkPrefetch(tracks, listState)
    Column(Modifier.fillMaxSize().then(if (applyStatusBarPadding) Modifier.statusBarsPadding() else Modifier)) {
        HeaderRow(album.ifBlank { "未知专辑" }, onBack)
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            // Artwork comes from the first track only.
            Artwork(rememberAlbumArt(tracks.firstOrNull()), 96)
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    album.ifBlank { "未知专辑" },
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    artist.ifBlank { "未知艺人" },
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    buildList {
                        add("${tracks.size} 首")
                        // releaseYear is null when no track has a positive year, and then only the
                        // count is shown. For example, years 2001, 2001, 2003 and 0 drop the 0,
                        // count 2001 twice, and the line reads the count followed by 2001.
                        releaseYear?.let { add("$it 年") }
                    }.joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.Top) {
            // The guard keeps an empty list from reaching playTracks, and playback always starts
            // at index 0.
            IconButton(onClick = { if (tracks.isNotEmpty()) vm.playback.playTracks(tracks, 0, "专辑：$album") }) { playIcon() }
            IconButton(onClick = {
                if (tracks.isNotEmpty()) {
                    // Shuffle is turned on before playTracks is called, and this screen never
                    // turns it off again.
                    vm.playback.setShuffle(true)
                    vm.playback.playTracks(tracks, 0, "专辑：$album（随机）")
                }
            }) { shuffleIcon() }
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = LocalFloatingIslandClearance.current),
        ) {
            // Compose requires unique keys, so track ids must not repeat within the list. The
            // index is the row's position in the current list, so playback starts at the tapped
            // track.
            itemsIndexed(tracks, key = { _, track -> track.id }) { index, track ->
                TrackRow(
                    track = track,
                    showAlbum = false,
                    highlighted = false,
                    onClick = { vm.playback.playTracks(tracks, index, "专辑：$album") },
                    vm = vm,
                )
            }
        }
    }
}

@Composable
fun ArtistDetailScreen(
    vm: AppViewModel,
    artist: String,
    applyStatusBarPadding: Boolean = false,
    onBack: () -> Unit,
) {
    val tracks by vm.repo.observeByArtist(artist).collectAsStateWithLifecycle(emptyList())
    val listState = rememberLazyListState()
    TrackArtworkPrefetch(tracks, listState)
    // profile stays null until vm.artistProfile returns. When artist changes, the producer runs
    // again, and the earlier value stays in place until the new call assigns one.
    val profile by produceState<ArtistProfile?>(initialValue = null, artist) {
        value = vm.artistProfile(artist)
    }
    // The flags live here rather than inside the section, so they survive the item leaving
    // composition when it scrolls off. Keying on artist resets both flags for a new artist, and
    // rememberSaveable keeps them across configuration changes.
    var introductionExpanded by rememberSaveable(artist) { mutableStateOf(false) }
    var introductionOverflow by rememberSaveable(artist) { mutableStateOf(false) }
    LazyColumn(
        Modifier.fillMaxSize().then(if (applyStatusBarPadding) Modifier.statusBarsPadding() else Modifier),
        state = listState,
        contentPadding = PaddingValues(bottom = LocalFloatingIslandClearance.current),
    ) {
        // These fixed keys share one key space with the track ids below, so no track id may equal
        // them.
        item(key = "artist-header", contentType = "header") {
            ArtistHeader(artist, onBack)
        }
        item(key = "artist-profile", contentType = "profile") {
            ArtistProfileSection(tracks, vm, artist, profile)
        }
        item(key = "artist-introduction", contentType = "introduction") {
            ArtistIntroductionSection(
                expanded = introductionExpanded,
                onExpandedChange = { introductionExpanded = it },
                overflowDetected = introductionOverflow,
                onOverflowDetected = { introductionOverflow = it },
                profile = profile,
            )
        }
        itemsIndexed(tracks, key = { _, track -> track.id }) { index, track ->
            TrackRow(
                track = track,
                showAlbum = false,
                highlighted = false,
                onClick = { vm.playback.playTracks(tracks, index, "艺人：$artist") },
                vm = vm,
            )
        }
    }
}

/**
 * The folder string selects the tracks and becomes part of the playback label unchanged.
 */
@Composable
fun FolderTracksScreen(
    vm: AppViewModel,
    folder: String,
    onBack: () -> Unit,
) {
    val tracks by vm.repo.observeByFolder(folder).collectAsStateWithLifecycle(emptyList())
    val listState = rememberLazyListState()
    TrackArtworkPrefetch(tracks, listState)
    Column(Modifier.fillMaxSize()) {
        // The title is the text after the last '/': "/music/rock" shows "rock", a string with no
        // '/' shows whole, and a trailing '/' gives an empty title.
        HeaderRow(folder.substringAfterLast('/'), onBack)
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = LocalFloatingIslandClearance.current),
        ) {
            itemsIndexed(tracks, key = { _, track -> track.id }) { index, track ->
                TrackRow(
                    track = track,
                    showAlbum = false,
                    highlighted = false,
                    onClick = { vm.playback.playTracks(tracks, index, "文件夹：$folder") },
                    vm = vm,
                )
            }
        }
    }
}

@Composable
internal fun HeaderRow(title: String, onBack: () -> Unit) {
    // weight(1f) gives the title all the width left after the back button, and longer titles are
    // cut to one ellipsized line.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { backIcon() }
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
