/*
 * Builds the search page: one trimmed query drives a local-library flow and a delayed Netease
 * request, and both feed a single LazyColumn. Local tracks are listed as they come, then regrouped
 * into album hits and split into artist hits; the online bundle adds songs, albums and artists
 * only from the parts that succeeded. Tapping a local album or artist calls the matching callback
 * and then onOpenLibrary, while online album and artist taps go only to their own callbacks. A
 * song tap from either source queues the whole list it belongs to, starting at the tapped row.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cydario.music.data.model.PlaybackSourceMode
import com.cydario.music.data.online.NeteaseAlbum
import com.cydario.music.data.online.NeteaseArtist
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.data.online.OnlineSearchBundle
import com.cydario.music.data.online.toPlayableItem
import com.cydario.music.ui.AppViewModel
import com.cydario.music.util.ArtistNames
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf

/**
 * Searches the local library (songs, albums, artists) and Netease (songs, albums, artists) as the
 * query is typed. A blank query shows nothing and asks no one.
 */
@Composable
fun SearchScreen(
    vm: AppViewModel,
    onOpenLibrary: () -> Unit,
    onOpenOnlineArtist: (NeteaseArtist) -> Unit,
    onOpenOnlineAlbum: (NeteaseAlbum) -> Unit,
    onOpenResolvedArtist: (String) -> Unit,
    onOpenResolvedAlbum: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the typed text across recreation such as rotation.
    var query by rememberSaveable { mutableStateOf("") }
    // The trimmed text is the key for both sources, so a query of only spaces counts as empty and
    // a trailing space does not start a new search.
    val q = query.trim()
    // remember(q) builds a new flow only when the trimmed query changes; until it emits, the list
    // starts empty.
    val local by remember(q) { if (q.isEmpty()) flowOf(emptyList()) else vm.repo.search(q) }.collectAsStateWithLifecycle(emptyList())
    // produceState restarts on each new q and cancels the running block, including its delay, so
    // only a query left unchanged for 300 ms reaches the server.
    val online by produceState<OnlineSearchBundle?>(null, q) {
        // Results from the previous query are cleared first, so they are never shown under the new
        // text.
        value = null
        if (q.isEmpty()) return@produceState
        delay(300) // typing pause before asking the server
        value = vm.neteaseRepo.searchAll(q)
    }
    // Example: for q "blue", three returned tracks from album "Blue Train" by one album artist
    // form one hit, whose first track represents it; matching is case-insensitive, and album names
    // without q are dropped.
    val albums = local.groupBy { it.album to it.albumArtist }.filterKeys { it.first.contains(q, true) }
        .map { (k, v) -> LocalAlbumHit(k.first, k.second, v.first()) }
    // Each track's artist names, split as the artists tab and the artist page split them.
    val artists = local.flatMap { t -> ArtistNames.split(t.artist).map { LocalArtistHit(it, t) } }
        .filter { it.name.contains(q, true) }.distinctBy { it.name.lowercase() }
    // A failed part, or a bundle still null, gives an empty list, so failures show nothing rather
    // than an error.
    val songs = (online?.songs as? OnlineResult.Success)?.value?.items.orEmpty()
    val onlineAlbums = (online?.albums as? OnlineResult.Success)?.value?.items.orEmpty()
    val onlineArtists = (online?.artists as? OnlineResult.Success)?.value?.items.orEmpty()
    Surface(modifier) {
        Column {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(12.dp), placeholder = { Text("搜索歌曲、专辑、艺人") }, singleLine = true)
            LazyColumn {
                if (local.isNotEmpty()) item { SectionTitle("本地歌曲", "${local.size} 首") }
                // Each key has a section prefix because one LazyColumn holds all sections and its
                // keys must be unique across them.
                itemsIndexed(local, key = { _, t -> "local:" + t.id }) { index, track ->
                    TrackRow(track, showAlbum = true, highlighted = false, onClick = { vm.playback.playTracks(local, index, "搜索：$q"); onOpenLibrary() })
                }
                // The NUL separator keeps name "ab" with artist "c" apart from name "a" with
                // artist "bc".
                items(albums, key = { "album:" + it.name + "\u0000" + it.artist }) { hit ->
                    HitRow("专辑 · ${hit.name}", hit.artist) { onOpenResolvedAlbum(hit.name, hit.artist); onOpenLibrary() }
                }
                // The name alone is a unique key, because the artist list was made distinct by
                // lowercase name.
                items(artists, key = { "artist:" + it.name }) { hit -> HitRow("艺人 · ${hit.name}", hit.track.title) { onOpenResolvedArtist(hit.name); onOpenLibrary() } }
                if (songs.isNotEmpty()) item { SectionTitle("网易云歌曲", "${songs.size} 首") }
                // The tap converts every online song, so the queue is the whole result list, not
                // just the tapped one.
                itemsIndexed(songs, key = { _, s -> "song:" + s.id }) { index, song ->
                    OnlineSongListRow(vm, song, onClick = {
                        vm.playback.playItems(songs.map { it.toPlayableItem() }, index, "搜索：$q", PlaybackSourceMode.Online)
                    })
                }
                // Online albums and artists are keyed by server id, so two with the same name
                // still get separate rows.
                items(onlineAlbums, key = { "nalbum:" + it.id }) { album -> HitRow("专辑 · ${album.name}", album.artist) { onOpenOnlineAlbum(album) } }
                items(onlineArtists, key = { "nartist:" + it.id }) { artist -> HitRow("艺人 · ${artist.name}", "${artist.musicCount} 首") { onOpenOnlineArtist(artist) } }
            }
        }
    }
}

/**
 * The whole padded row is the click target, and each line is cut to one line.
 */
@Composable
private fun HitRow(title: String, subtitle: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(title, maxLines = 1)
        Text(subtitle, style = MaterialTheme.typography.bodySmall, maxLines = 1)
    }
}
