package com.cydario.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cydario.music.ui.screens.AlbumDetailScreen

internal class AppRootAlbumDetail(
    private val vm: com.cydario.music.ui.AppViewModel,
    private val album: String,
    private val albumArtist: String,
    private val playerAlbumDetail: MutableState<kotlin.Pair<String, String>?>
) {
    @Composable
    operator fun invoke() {
        // Back sets playerAlbumDetail to null. remember has no keys, so the lambda made on first
        // composition is reused.
        AlbumDetailScreen(
            vm,
            album,
            albumArtist,
            true,
            onBack = remember { { playerAlbumDetail.value = null } },
        )
    }
}
