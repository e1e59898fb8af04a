package com.cydario.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cydario.music.ui.screens.OnlineArtistDetailScreen

internal class AppRootOnlineArtistDetail(
    private val vm: com.cydario.music.ui.AppViewModel,
    private val artistId: String,
    private val artistName: String,
    private val playerOnlineArtistDetail: MutableState<kotlin.Pair<String, String>?>
) {
    @Composable
    operator fun invoke() {
        // Back sets playerOnlineArtistDetail to null; the keyless remember reuses the first
        // lambda, giving the screen a stable callback.
        OnlineArtistDetailScreen(
            vm,
            artistId,
            artistName,
            onBack = remember { { playerOnlineArtistDetail.value = null } },
        )
    }
}
