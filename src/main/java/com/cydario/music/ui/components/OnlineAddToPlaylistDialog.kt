/*
 * Shows a dialog for adding one online song to one of the signed-in user's editable playlists,
 * plus a helper that turns online failures into user-facing messages. On first composition a
 * LaunchedEffect fetches playlists through the view model's repository and fills a per-playlist
 * membership map from cached data. It then asks separately whether the song is liked, to fill the
 * liked collection's entry. The list renders from that state, and tapping a row hands the working
 * and membership state holders to PlaylistAddAction so the add can update them.
 */
package com.cydario.music.ui.components

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cydario.music.data.online.NeteasePlaylist
import com.cydario.music.data.online.OnlineFailure
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.ui.AppViewModel
import kotlinx.coroutines.launch

@Composable
fun OnlineAddToPlaylistDialog(
    vm: AppViewModel,
    songId: String,
    songTitle: String,
    accent: Color,
    onDismiss: () -> Unit,
    onAdded: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var playlists by remember { mutableStateOf<List<NeteasePlaylist>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Kept as a state holder, not only delegated, because the holder itself is passed to
    // PlaylistAddAction so the row action can change it.
    val workingState = remember { mutableStateOf(false) }
    var working by workingState
    var loadFailed by remember { mutableStateOf(false) }
    // A null entry means membership is not known yet (the liked collection is resolved separately).
    val membershipState = remember { mutableStateOf<Map<String, Boolean?>>(emptyMap()) }
    var membership by membershipState

    // Keyed on Unit, so the fetch runs once each time the dialog enters composition and does not
    // rerun if songId changes while it is shown.
    LaunchedEffect(Unit) {
        when (val result = vm.neteaseRepo.userPlaylists()) {
            is OnlineResult.Success -> {
                // Only editable playlists are listed; if none remain after filtering, the dialog
                // shows the no-playlists text rather than the failure text.
                playlists = result.value.items.filter { it.editable }
                // Example: liked collection A and playlist B give {A: null, B: whatever the cache
                // reports for B}; no network call is made for B here.
                membership = playlists
                    .associate { it.id to if (it.isLikedCollection) null else vm.neteaseRepo.cachedPlaylistContains(it.id, songId) }
                // Loading ends before the liked check, so the list appears while the liked row's
                // entry is still null, which renders as not added and leaves that row tappable.
                loading = false
                val liked = playlists.firstOrNull { it.isLikedCollection }
                if (liked == null) {
                    loading = false
                    return@LaunchedEffect
                }
                val likedResult = vm.neteaseRepo.isSongLiked(songId)
                // On any non-success the liked entry stays null; the map is replaced rather than
                // mutated, so Compose sees a new value and recomposes.
                if (likedResult is OnlineResult.Success) membership = membership + (liked.id to likedResult.value)
                loading = false
            }
            else -> {
                // Any non-success result from the playlist fetch lands here, whatever the failure
                // type.
                loadFailed = true
                loading = false
            }
        }
    }

    // Taps outside the dialog and the cancel button do nothing while working is true, so the
    // dialog cannot close mid-request; there is no confirm button because tapping a row starts the
    // add.
    AlertDialog(
        onDismissRequest = { if (!working) onDismiss() },
        confirmButton = {},
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !working
            ) {
                Text("取消")
            }
        },
        icon = { Icon(Icons.Rounded.PlaylistAdd, contentDescription = null) },
        title = { Text("添加到歌单") },
        text = {
            Column {
                Text(songTitle, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Order matters: playlists is empty both while loading and after a failure, so
                // those two cases must be checked before emptiness.
                when {
                    loading -> CircularProgressIndicator(
                        modifier = Modifier
                            .padding(20.dp)
                            .align(Alignment.CenterHorizontally),
                        color = Color.White
                    )
                    loadFailed -> Text("歌单读取失败，请确认账号仍处于登录状态。", modifier = Modifier.padding(top = 14.dp))
                    playlists.isEmpty() -> Text("当前账号没有可用歌单。", modifier = Modifier.padding(top = 14.dp))
                    else -> LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 320.dp)
                            .padding(top = 10.dp)
                    ) {
                        // Keyed by playlist id so each row's composition follows its playlist if
                        // the list changes.
                        items(playlists, key = { it.id }) { playlist ->
                            val added = membership[playlist.id] == true
                            // Only an explicit true counts as added; null and false both leave the
                            // row tappable, and PlaylistAddAction receives the raw value, null
                            // included.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    // The fuller add: membership is confirmed before the request is sent.
                                    .clickable(
                                        enabled = !working && !added,
                                        onClick = PlaylistAddAction(scope, workingState, playlist, membership[playlist.id], vm, songId, context, onAdded, onDismiss, membershipState),
                                    )
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    playlist.name,
                                    modifier = Modifier.weight(1f),
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                                if (added) Text("已添加")
                            }
                        }
                    }
                }
            }
        },
        containerColor = playerArtworkPanelColor(accent),
        iconContentColor = Color.White,
        titleContentColor = Color.White,
        textContentColor = Color.White
    )
}

/**
 * Server failures are matched first by substrings of their message, then fall back to the message
 * itself, or to a generic text when it is null or blank. Configuration passes its message through
 * unchanged, and any other failure type gets the generic retry text.
 */
internal fun OnlineFailure.playlistActionMessage(): String = when (this) {
    OnlineFailure.Timeout -> "请求超时，已自动重试，请稍后再试"
    OnlineFailure.LoginRequired, OnlineFailure.TokenExpired -> "网易云登录已失效，请重新登录"
    is OnlineFailure.RateLimited -> "网易云请求繁忙，请稍后再试"
    is OnlineFailure.Server -> when {
        // The verification check runs before the risk check, so a message containing both gets the
        // verification text.
        message?.contains("验证") == true -> "网易云触发安全验证，请先在官方客户端操作一次歌单后重新扫码登录"
        message?.contains("风险") == true -> "网易云判定当前登录有风险，请在官方客户端确认账号后重试"
        else -> message?.takeIf { it.isNotBlank() } ?: "歌单添加失败"
    }
    is OnlineFailure.Configuration -> message
    else -> "歌单添加失败，请稍后重试"
}
