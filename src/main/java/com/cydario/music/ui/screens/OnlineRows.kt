package com.cydario.music.ui.screens

import android.content.Context
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cydario.music.artist.ArtistProfile
import com.cydario.music.data.model.Track
import com.cydario.music.data.online.NeteasePlaylist
import com.cydario.music.data.online.NeteaseSong
import com.cydario.music.data.online.OnlineFailure
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.data.online.toPlayableItem
import com.cydario.music.data.model.PlaybackSourceMode
import com.cydario.music.playback.PlaybackQueueCollection
import com.cydario.music.playback.QueueCollectionType
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.components.Artwork
import com.cydario.music.util.formatDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One online song: artwork, title, artist · album, like, and a menu (add to queue, download,
 * remove from the playlist; each only when its action is given). A tap runs [onClick], else
 * [onPlay].
 */
@Composable
fun OnlineSongListRow(
    vm: AppViewModel,
    song: NeteaseSong,
    onClick: (() -> Unit)? = null,
    removeFromPlaylistId: String? = null,
    isLikedCollection: Boolean = false,
    onRemoveFromPlaylist: (() -> Unit)? = null,
    onDownloadSong: (() -> Unit)? = null,
    onPlay: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set on tap before the server answers; SongLikeAction resets it to null on failure.
    val optimisticLiked = remember(song.id) { mutableStateOf<Boolean?>(null) }
    val likedIds by vm.neteaseRepo.likedSongIds.collectAsState()
    val liked = optimisticLiked.value ?: (isLikedCollection || song.id in likedIds)
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clickable { (onClick ?: onPlay)?.invoke() }.padding(start = 16.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(song.artworkUrl, 46)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(song.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                listOf(song.artist, song.album, song.durationMs.formatDuration()).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        IconButton(onClick = {
            optimisticLiked.value = !liked
            scope.launch { SongLikeAction(vm, song, !liked, context, null, optimisticLiked).invoke() }
        }) {
            Icon(if (liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, contentDescription = if (liked) "取消喜欢" else "喜欢")
        }
        Box {
            IconButton(onClick = { menu = true }) { Icon(Icons.Rounded.MoreVert, contentDescription = "更多") }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { Text("加入播放队列") }, onClick = { menu = false; vm.addOnlineSongToQueue(song) })
                onDownloadSong?.let { DropdownMenuItem(text = { Text("下载") }, onClick = { menu = false; it() }) }
                if (removeFromPlaylistId != null && onRemoveFromPlaylist != null) {
                    DropdownMenuItem(text = { Text("从歌单移除") }, onClick = { menu = false; onRemoveFromPlaylist() })
                }
            }
        }
    }
}

/** Removes [song] from [playlist] on the server, then from the shown list and its count. */
internal fun songRemoveAction(
    removingSongIds: MutableState<Set<String>>,
    displayedTrackCount: MutableIntState,
    scope: CoroutineScope,
    songs: MutableState<List<NeteaseSong>>,
    playlist: NeteasePlaylist,
    vm: AppViewModel,
    context: Context,
    song: NeteaseSong,
): () -> Unit = {
    if (song.id !in removingSongIds.value) {
        removingSongIds.value = removingSongIds.value + song.id
        scope.launch {
            SongRemoveAction(playlist.isLikedCollection, vm, song, playlist.id, {
                songs.value = songs.value.filterNot { it.id == song.id }
                displayedTrackCount.intValue = (displayedTrackCount.intValue - 1).coerceAtLeast(0)
            }, context).invoke()
            removingSongIds.value = removingSongIds.value - song.id
        }
    }
}

/** Opens the download-quality dialog for [song]. */
internal fun songDownloadAction(downloadSong: MutableState<NeteaseSong?>, song: NeteaseSong): () -> Unit =
    { downloadSong.value = song }

/**
 * Plays the shown songs from [song] on, skipping those being removed; a playlist the account can
 * edit, or its liked collection, is the queue's collection, so the player can remove from it.
 */
internal fun songPlayAction(
    vm: AppViewModel,
    playlist: NeteasePlaylist,
    removingSongIds: MutableState<Set<String>>,
    songs: MutableState<List<NeteaseSong>>,
    displaySongs: List<NeteaseSong>,
    song: NeteaseSong,
): () -> Unit = {
    val queue = displaySongs.ifEmpty { songs.value }.filterNot { it.id in removingSongIds.value && it.id != song.id }
    val collection = PlaybackQueueCollection(
        if (playlist.isLikedCollection) QueueCollectionType.NeteaseLiked else QueueCollectionType.NeteasePlaylist,
        playlist.id,
        playlist.name,
    ).takeIf { playlist.editable || playlist.isLikedCollection }
    vm.playback.playItems(queue.map { it.toPlayableItem() }, queue.indexOfFirst { it.id == song.id }.coerceAtLeast(0), playlist.name, PlaybackSourceMode.Online, collection)
}

/** A failure as the user reads it. */
internal fun onlineMessage(reason: OnlineFailure): String = when (reason) {
    OnlineFailure.Offline -> "网络不可用"
    OnlineFailure.Timeout -> "请求超时，请稍后再试"
    is OnlineFailure.RateLimited -> "请求过于频繁，请稍后再试"
    OnlineFailure.LoginRequired, OnlineFailure.TokenExpired -> "请先登录网易云"
    OnlineFailure.VipRequired -> "需要 VIP"
    OnlineFailure.RegionRestricted -> "当前地区不可用"
    OnlineFailure.Unavailable -> "资源不可用"
    is OnlineFailure.Server -> reason.message?.takeIf { it.isNotBlank() } ?: "服务器错误 ${reason.code.orEmpty()}"
    is OnlineFailure.Configuration -> reason.message
}

/** Loads the artist's next song page into [songs]; a short or failed page ends or pauses paging. */
internal suspend fun loadMoreArtistSongs(
    vm: AppViewModel,
    artistId: String,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    songs: MutableState<List<NeteaseSong>>,
    nextPage: MutableIntState,
    error: MutableState<String?>,
) {
    if (loading.value || !hasMore.value) return
    loading.value = true
    error.value = null
    when (val r = vm.neteaseRepo.artistSongs(artistId, nextPage.intValue)) {
        is OnlineResult.Success -> {
            val known = songs.value.mapTo(HashSet()) { it.id }
            songs.value = songs.value + r.value.items.filter { known.add(it.id) }
            hasMore.value = r.value.hasMore
            nextPage.intValue += 1
        }
        is OnlineResult.Failure -> error.value = onlineMessage(r.reason)
    }
    loading.value = false
}

@Composable
internal fun ArtistHeader(artist: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { backIcon() }
        Text(artist.ifBlank { "未知艺人" }, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
internal fun LazyItemScope.ArtistProfileSection(tracks: List<Track>, vm: AppViewModel, artist: String, profile: ArtistProfile?) =
    ArtistDetailHeaderItem(rememberUpdatedState(tracks), vm, artist, rememberUpdatedState(profile))

/** The artist's introduction, six lines until expanded. */
@Composable
internal fun ArtistIntroductionSection(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    overflowDetected: Boolean,
    onOverflowDetected: (Boolean) -> Unit,
    profile: ArtistProfile?,
) {
    Surface(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp).animateContentSize(), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant.copy(.58f)) {
        Column(Modifier.padding(14.dp)) {
            Text("艺术家简介", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            Text(profile?.introduction ?: "正在联网获取艺术家资料…", maxLines = if (expanded) Int.MAX_VALUE else 6, overflow = TextOverflow.Ellipsis, onTextLayout = { layout ->
                if (!expanded) onOverflowDetected(layout.hasVisualOverflow)
            }, style = MaterialTheme.typography.bodyMedium)
            if (overflowDetected || expanded) {
                IconButton({ onExpandedChange(!expanded) }, Modifier.align(Alignment.End)) {
                    ArtistIntroToggleIcon(remember { mutableStateOf(expanded) }.apply { value = expanded })
                }
            }
        }
    }
}
