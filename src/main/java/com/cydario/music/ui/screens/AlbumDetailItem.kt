/*
 * Builds the header of an album detail list as a function object that adds one LazyListScope item
 * with the artwork, title, artist, song count, release date, description and the song section
 * title. Everything sits in one lazy item, so the header scrolls as a single block. Optional parts
 * are left out rather than shown empty: the artist and description when blank, and the release
 * date when its timestamp is not positive.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cydario.music.data.online.NeteaseAlbumDetail
import com.cydario.music.ui.components.Artwork

internal class AlbumDetailItem(
    private val detail: NeteaseAlbumDetail,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Artwork(
                    detail.album.artworkUrl,
                    size = 128,
                    cornerRadius = 18,
                )
                Spacer(Modifier.width(18.dp))
                // weight(1f) gives the text column whatever width is left after the artwork and
                // the 18 dp spacer, so long names wrap beside the artwork instead of pushing it
                // out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(detail.album.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    if (detail.album.artist.isNotBlank()) {
                        Text(detail.album.artist, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
                    }
                    // The count is read from the song list itself, so it always matches
                    // detail.songs; an empty list shows zero.
                    Text("${detail.songs.size} 首歌曲", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    // takeIf turns a zero or negative timestamp into null, so an unknown release
                    // time produces no date line at all.
                    detail.album.publishTimeMs.takeIf { it > 0L }?.let { timestamp ->
                        Text(
                            "发行于 ${formatAlbumReleaseDate(timestamp)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            if (detail.album.description.isNotBlank()) {
                Text(
                    detail.album.description,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(12.dp))
            // This repeats the song count from the header as the section title's trailing label.
            SectionTitle("歌曲", "${detail.songs.size} 首")
        }
    }
}
