/*
 * Browses a document tree as a stack of folders rooted at the granted tree. The last stack entry
 * is mirrored in current. Each change of current relists that folder on the IO dispatcher and
 * splits the listing into subfolders and the tracks docTrack accepts. Folder rows fill in their
 * track count and art lazily, and PushFolder pushes a tapped folder. Back pops the stack until
 * only the root is left, and then leaves the screen.
 */
package com.cydario.music.ui.screens

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.documentfile.provider.DocumentFile
import com.cydario.music.data.model.Track
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.components.Artwork
import com.cydario.music.ui.components.LocalFloatingIslandClearance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Walks a granted folder tree ([treeUri], a SAF tree URI): subfolders open in place (back goes up
 * a level, then leaves), a track plays the folder from it, the play button plays all of it.
 */
@Composable
fun BrowseScreen(vm: AppViewModel, treeUri: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // fromTreeUri can return null, and then the screen draws nothing; the root is recreated only
    // when treeUri changes.
    val root = remember(treeUri) { DocumentFile.fromTreeUri(context, Uri.parse(treeUri)) } ?: return
    // Both states are keyed on root, so a new tree starts again at its root.
    val stack = remember(root) { mutableStateOf(listOf(root)) }
    val current = remember(root) { mutableStateOf(root) }
    // Example: with [root, A, B], up leaves [root, A] and current A; with [root] alone it calls
    // onBack instead.
    val up = {
        if (stack.value.size > 1) {
            stack.value = stack.value.dropLast(1)
            current.value = stack.value.last()
        } else onBack()
    }
    // System back goes through the same pop as the header's back.
    BackHandler(onBack = up)
    // The listing restarts whenever current.value changes; the produced state is not keyed, so the
    // previous folder's entries stay shown until the new listing arrives.
    val entries by produceState<Pair<List<DocumentFile>, List<Track>>>(emptyList<DocumentFile>() to emptyList(), current.value) {
        val dir = current.value
        value = withContext(Dispatchers.IO) {
            // The sort ignores case; entries without a name sort first.
            val docs = dir.listFiles().sortedBy { it.name?.lowercase() }
            // Subfolders are the directory entries; tracks are whatever docTrack maps to non-null
            // for this folder.
            docs.filter { it.isDirectory } to docs.mapNotNull { docTrack(it, dir) }
        }
    }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A folder without a name gets a fallback title.
            Column(Modifier.weight(1f)) { HeaderRow(current.value.name ?: "文件夹", up) }
            // PlayAllInFolder gets the current state, so it plays the folder shown when it runs.
            IconButton(onClick = { scope.launch { PlayAllInFolder(vm, context, current).run() } }) { playIcon() }
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = LocalFloatingIslandClearance.current)) {
            // Document URIs key the rows, so each folder's lazy count and art stay with it as the
            // list changes.
            items(entries.first, key = { it.uri.toString() }) { dir ->
                val count by produceState<Int?>(null, dir) { value = withContext(Dispatchers.IO) { dirAudioCountAsync(dir) } }
                val art by produceState<String?>(null, dir) { value = withContext(Dispatchers.IO) { folderArtAsync(dir) } }
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = PushFolder(dir, stack, current)).padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Artwork(art, 48)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(dir.name.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(count?.let { "$it 首" } ?: "", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                    }
                }
            }
            // Tracks are keyed by their URI, apart from the folder rows keyed by URI string.
            items(entries.second, key = { it.uri }) { track ->
                TrackRow(track, showAlbum = false, highlighted = false, onClick = TrackPlayAction(scope, vm, context, current, track))
            }
        }
    }
}
