/*
 * Renders one lazy-list entry for an artist: a header row with the artwork, the name and the song
 * and album counts, followed by the description only when it is non-blank. The description starts
 * collapsed to five lines and has an arrow button to expand or collapse it. Both MutableState
 * flags are owned by the caller. The text layout callback writes the overflow flag, and that flag,
 * together with the expanded flag, decides whether the button is shown.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cydario.music.data.online.NeteaseArtistDetail
import com.cydario.music.ui.components.Artwork

/** 渲染歌手封面头图，并提供可展开收起的长文本描述。 */
internal class ArtistDetailItem(
    private val detail: NeteaseArtistDetail,
    private val descriptionExpanded: MutableState<Boolean>,
    private val descriptionOverflow: MutableState<Boolean>,
) {
    /**
     * Declared on LazyItemScope, so it can only be called inside a lazy list item block; the body
     * itself uses none of that scope's members.
     */
    @Composable
    fun LazyItemScope.Item() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The corner radius of 56 is half of the 112 size passed before it.
            Artwork(
                detail.artist.artworkUrl,
                112,
                cornerRadius = 56,
            )
            Spacer(modifier = Modifier.width(18.dp))
            // weight(1f) gives the text column all the row width left after the artwork and the
            // 18dp spacer.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = detail.artist.name,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // For example, a musicCount of 120 and an albumCount of 8 render as "120 首歌曲 · 8
                // 张专辑".
                Text(
                    text = "${detail.artist.musicCount} 首歌曲 · ${detail.artist.albumCount} 张专辑",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        if (detail.artist.description.isNotBlank()) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 18.dp, vertical = 4.dp),
            ) {
                // Read once per composition, this value switches maxLines between 5 and unlimited.
                val expanded = descriptionExpanded.value
                Text(
                    text = detail.artist.description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = if (expanded) Int.MAX_VALUE else 5,
                    overflow = TextOverflow.Ellipsis,
                    onTextLayout = { layout ->
                        // Only track overflow while collapsed, so the toggle stays visible once expanded
                        if (!descriptionExpanded.value) descriptionOverflow.value = layout.hasVisualOverflow
                    },
                )
                // A short description that fits in five lines never sets the overflow flag, so it
                // gets no button. Checking expanded as well keeps the button visible while the
                // text is open.
                if (descriptionOverflow.value || expanded) {
                    IconButton(
                        onClick = { descriptionExpanded.value = !descriptionExpanded.value },
                        modifier = Modifier.align(Alignment.End),
                    ) {
                        Icon(
                            imageVector = if (descriptionExpanded.value) {
                                Icons.Default.KeyboardArrowUp
                            } else {
                                Icons.Default.KeyboardArrowDown
                            },
                            contentDescription = if (descriptionExpanded.value) "收起简介" else "展开简介",
                        )
                    }
                }
            }
        }
    }
}
