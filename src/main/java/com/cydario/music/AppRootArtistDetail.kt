package com.cydario.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cydario.music.ui.screens.ArtistDetailScreen

internal class AppRootArtistDetail(
    private val vm: com.cydario.music.ui.AppViewModel,
    private val artist: String,
    private val playerArtistDetail: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // Back clears playerArtistDetail; the remembered lambda is created once and reused across
        // recompositions.
        ArtistDetailScreen(
            vm,
            artist,
            true,
            onBack = remember { { playerArtistDetail.value = null } },
        )
    }
}
