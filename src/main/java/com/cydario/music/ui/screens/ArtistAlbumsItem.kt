/*
 * Builds the album section of the artist page as one lazy-list item. The item holds a spacer, a
 * title with the album count, and a horizontally scrolling row of album cards. Tapping a card
 * stores that album in the shared selectedAlbum state, where the caller can observe it.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydario.music.data.online.NeteaseAlbum
import com.cydario.music.data.online.NeteaseArtistDetail

internal class ArtistAlbumsItem(
    private val data: NeteaseArtistDetail,
    private val selectedAlbum: MutableState<NeteaseAlbum?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
            Spacer(Modifier.height(16.dp))
            SectionTitle("专辑", "${data.albums.size} 张")
            LazyRow(
                contentPadding = PaddingValues(horizontal = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Album ids serve as item keys, so a card keeps its state when the list reorders;
                // two albums with the same id would make the row throw.
                items(data.albums, key = { it.id }) { album -> ArtistAlbumItemContent(album = album, onClick = { selectedAlbum.value = album }) }
            }
        }
}
