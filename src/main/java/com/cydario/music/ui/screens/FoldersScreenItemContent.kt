/*
 * Draws one clickable row of a folder list inside a lazy list. Each row shows the folder's
 * artwork, its name and path, and a trailing arrow. Clicking the row runs folderClickAction. The
 * class is built once with the list, navigation controller, context and scan-folder state. The
 * lazy list then calls its invoke operator for each index.
 */
package com.cydario.music.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.cydario.music.data.db.FolderRef
import com.cydario.music.ui.components.Artwork

/**
 * One instance serves every row. Reading scanFolders.value during composition subscribes each row
 * to changes in that set.
 */
class FoldersScreenItemContent(
    private val items: List<FolderRef>,
    private val nav: NavHostController,
    private val context: Context,
    private val scanFolders: MutableState<Set<String>>
) {
    /**
     * This is an extension on LazyItemScope so it can be called from an item block. The index must
     * be within items, or the lookup throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
            val folder = items[index]
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(nav, folder) { folderClickAction(nav, folder) })
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The scan-folder set is copied to a list on each composition and passed along
                // with this folder's path.
                val art = rememberFolderArtByPath(context, scanFolders.value.toList(), folder.folderPath)
                Artwork(art, 48)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column the remaining width. Long names and paths are
                // then cut off with an ellipsis instead of pushing the arrow out of the row.
                Column(Modifier.weight(1f)) {
                    Text(folder.folderName, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(folder.folderPath, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The arrow is decorative, so it has no content description.
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null, tint = MaterialTheme.colorScheme.outline)
            }
    }
}
