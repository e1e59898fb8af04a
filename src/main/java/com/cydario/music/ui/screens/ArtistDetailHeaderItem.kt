/*
 * Draws the header row of an artist's detail list and starts playback of that artist's tracks. The
 * row reads both State holders during composition, so it redraws when the track list or profile
 * changes. The click handler reads the track list only when tapped. Playback goes through
 * vm.playback.playTracks.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cydario.music.artist.ArtistProfile
import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.components.Artwork

/** 艺术家详情 LazyList header item：头像 + 名字 + 曲目数 + 播放全部按钮 */
@Composable
internal fun LazyItemScope.ArtistDetailHeaderItem(
    tracksState: State<List<Track>>,
    vm: AppViewModel,
    artist: String,
    profileState: State<ArtistProfile?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The profile can be null, and then Artwork receives a null avatar URL.
        val profile = profileState.value
        Artwork(profile?.avatarUrl, 112, placeholderSeed = 56)
        Spacer(Modifier.width(18.dp))
        // The weight of 1f gives this column all the remaining width, which keeps the play button
        // at the row's end. A long name is cut to two lines with an ellipsis.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(artist, style = MaterialTheme.typography.headlineSmall, overflow = TextOverflow.Ellipsis, maxLines = 2)
            // The count is the list size, so 12 tracks shows "12 首".
            Text("${tracksState.value.size} 首", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The keys are the State objects, not their values, so the same lambda is kept across list
        // updates. It reads tracksState.value when tapped, so it plays the current list.
        val onClick = remember(tracksState, vm, artist) {
            {
                // With an empty list, a tap does nothing.
                if (tracksState.value.isNotEmpty()) {
                    // Playback starts at the first track (index 0), labelled with the artist name.
                    vm.playback.playTracks(tracksState.value, 0, "艺术家：$artist")
                }
            }
        }
        IconButton(onClick = onClick) {
            Icon(Icons.Rounded.PlayArrow, contentDescription = null)
        }
    }
}
