/*
 * Draws one queue row: 40dp artwork, a text column with the title and an artist/requester line,
 * and a trailing status marker. When the entry is the room's current playback entry, the title is
 * bold and a play icon appears. Entries whose id starts with "pending:" show a small spinner
 * instead. The entry, room and requester are fixed at construction, and the caller supplies its
 * RowScope on each invocation.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.cydario.music.data.jam.JamParticipant
import com.cydario.music.data.jam.JamQueueEntry
import com.cydario.music.data.jam.JamRoom

internal class JamQueueSwipeRowContent(
    private val entry: JamQueueEntry,
    private val room: JamRoom,
    private val requester: JamParticipant?,
) {
    // Called from a SwipeToDismissBox content lambda with its RowScope (a composable function type
    // can't be a supertype).
    @Composable
    operator fun invoke(rowScope: RowScope) {
        AsyncImage(
            model = entry.artworkUrl,
            contentDescription = null,
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(9.dp)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = with(rowScope) { Modifier.weight(1f) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = entry.title,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                fontWeight = if (entry.entryId == room.playback.entryId) FontWeight.Bold else FontWeight.Normal,
            )
            // Blank parts are dropped before joining, so an empty artist leaves only the requester
            // part. A null requester falls back to the default listener label.
            Text(
                text = listOf(entry.artist, "${requester?.displayName ?: "听众"} 添加")
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        when {
            // Checked before the playback match, so a pending entry shows the spinner even if its
            // id also equals the playback id.
            entry.entryId.startsWith("pending:") -> CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            entry.entryId == room.playback.entryId -> Icon(Icons.Rounded.PlayArrow, "正在播放", modifier = Modifier.size(18.dp))
            else -> Unit
        }
    }
}
