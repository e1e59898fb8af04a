/*
 * Draws the heading above the artist's full song list as one lazy-list item, with a spacer before
 * it.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydario.music.data.online.NeteaseArtistDetail
import com.cydario.music.data.online.NeteaseSong

internal class ArtistAllSongsHeader(
    private val allSongs: List<NeteaseSong>,
    private val data: NeteaseArtistDetail,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
            Spacer(Modifier.height(18.dp))
            // The subtitle sets the size of allSongs against the artist's musicCount; for example,
            // 50 songs and a count of 120 read "50 / 120 首".
            SectionTitle("全部曲目", "${allSongs.size} / ${data.artist.musicCount} 首")
        }
}
