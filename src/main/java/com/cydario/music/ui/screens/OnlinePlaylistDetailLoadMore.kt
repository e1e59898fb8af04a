/*
 * Draws the footer of an online playlist's song list, from which the user loads the next page of
 * songs. The shared holders decide what is shown: a spinner while loading, a retry button once an
 * error is recorded, and otherwise a load-more button. Each tap launches a coroutine in the given
 * scope and passes the playlist, view model, page counter, song list and status holders to the
 * matching page-loading function.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydario.music.data.online.NeteasePlaylist
import com.cydario.music.data.online.NeteaseSong
import com.cydario.music.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Item content for a lazy list: call it from an item block with its LazyItemScope. State lives in the shared holders passed in.
 */
internal class OnlinePlaylistDetailLoadMore(
    private val scope: CoroutineScope,
    private val hasMore: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val loadMoreError: MutableState<String?>,
    private val vm: AppViewModel,
    private val playlist: NeteasePlaylist,
    private val nextPage: MutableIntState,
    private val songs: MutableState<List<NeteaseSong>>,
) {
    /**
     * Being an operator invoke, an instance is called like a function inside an item block, and
     * recomposes whenever the state it reads changes.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            when {
                // Loading is checked first, so the spinner shows even while an earlier error is
                // still recorded.
                loadingMore.value -> {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp))
                }
                loadMoreError.value != null -> {
                    // A recorded error switches the tap to retryLoadNextPage instead of loadNextPage.
                    TextButton(
                        onClick = {
                            scope.launch {
                                // The call runs inside the launched coroutine, so the click
                                // handler itself returns at once.
                                retryLoadNextPage(vm, playlist, hasMore, loadingMore, loadMoreError, nextPage, songs)
                            }
                        },
                    ) {
                        // Label reads "Load failed, tap here to retry".
                        Text("加载失败，点此重试")
                    }
                }
                else -> {
                    TextButton(
                        onClick = {
                            scope.launch {
                                // Gets the same holders and page counter as the retry path.
                                loadNextPage(vm, playlist, hasMore, loadingMore, loadMoreError, nextPage, songs)
                            }
                        },
                    ) {
                        // Label reads "Load more".
                        Text("加载更多")
                    }
                }
            }
        }
    }
}
