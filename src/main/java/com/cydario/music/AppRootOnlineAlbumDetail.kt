package com.cydario.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cydario.music.ui.screens.OnlineAlbumDetailScreen

internal class AppRootOnlineAlbumDetail(
    private val vm: com.cydario.music.ui.AppViewModel,
    private val albumId: String,
    private val albumName: String,
    private val playerOnlineAlbumDetail: MutableState<kotlin.Pair<String, String>?>
) {
    @Composable
    operator fun invoke() {
        // Closing this screen sets playerOnlineAlbumDetail to null. remember has no keys, so one
        // lambda instance survives recompositions.
        OnlineAlbumDetailScreen(
            vm,
            albumId,
            albumName,
            onBack = remember { { playerOnlineAlbumDetail.value = null } },
        )
    }
}
