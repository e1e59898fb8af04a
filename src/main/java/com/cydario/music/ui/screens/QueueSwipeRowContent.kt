/*
 * Draws the content of one queue row inside a RowScope that the caller supplies. It shows the
 * artwork first, then a weighted column with the title and subtitle. When the track is current,
 * the title is bold and a trailing icon is added.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cydario.music.data.model.Track
import com.cydario.music.ui.components.Artwork
import com.cydario.music.ui.components.rememberAlbumArt

internal class QueueSwipeRowContent(
    private val track: Track,
    private val isCurrent: Boolean,
) {
    // Called from the row with its RowScope (a composable function type can't be a supertype).
    @Composable
    operator fun invoke(scope: RowScope) {
        // The scope is needed so that Modifier.weight below resolves against the enclosing row.
        with(scope) {
            Artwork(rememberAlbumArt(track), 40)
            Spacer(Modifier.width(12.dp))
            // The weight makes the text column take the width left over by the artwork, the spacer
            // and the optional icon. Long text then ellipsizes instead of pushing the icon out of
            // the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The title is kept to one line so that every row keeps the same height.
                Text(
                    text = track.title,
                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Falls back to the folder name when the artist is blank.
                Text(text = track.artist.ifBlank { track.folderName }, maxLines = 1, overflow = TextOverflow.Ellipsis, color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
            }
            // Only the current track gets the trailing icon. In other rows the text column takes
            // that space.
            if (isCurrent) {
                Icon(
                    Icons.Rounded.MusicNote,
                    contentDescription = "当前播放",
                    tint = Color.White,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
