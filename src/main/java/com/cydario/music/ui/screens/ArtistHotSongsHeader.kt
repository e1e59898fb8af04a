/*
 * Draws the heading above the artist's hot songs as one lazy-list item, with 18 dp of space above
 * it and the number of entries in data.hotSongs as the subtitle.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydario.music.data.online.NeteaseArtistDetail

internal class ArtistHotSongsHeader(
    private val data: NeteaseArtistDetail,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
            Spacer(Modifier.height(18.dp))
            SectionTitle("热门歌曲", "${data.hotSongs.size} 首")
        }
}
