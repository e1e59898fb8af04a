/*
 * Compose pieces that several screens share, plus helpers that turn Storage Access Framework
 * documents into tracks. TrackRow records its bounds in root coordinates on every layout pass, and
 * a long press passes those bounds, the view model and the context to trackMenuRequest so the menu
 * host can open the menu at the row. rememberFolderArtByPath starts from the resolver's peek value
 * and then switches to the looked-up result. docTrack, dirAudioCount and collectAll share isAudio,
 * so all three agree on which documents count as audio.
 */
package com.cydario.music.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.roundToIntRect
import androidx.documentfile.provider.DocumentFile
import androidx.navigation.NavHostController
import com.cydario.music.data.db.FolderRef
import com.cydario.music.data.model.Track
import com.cydario.music.data.online.NeteaseAlbum
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.components.Artwork
import com.cydario.music.ui.components.LocalTrackMenuHostState
import com.cydario.music.ui.components.trackMenuRequest
import com.cydario.music.ui.components.rememberAlbumArt
import com.cydario.music.ui.navigation.Route
import com.cydario.music.util.FolderArtResolver
import com.cydario.music.util.formatDuration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One local track: artwork, title, artist (and album), duration. Given [vm], a long press opens the
 * track menu at the row, with [onRemoveFromPlaylist] on a playlist's page.
 */
@Composable
fun TrackRow(
    track: Track,
    showAlbum: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    vm: AppViewModel? = null,
    onRemoveFromPlaylist: (() -> Unit)? = null,
) {
    // The menu host is nullable, and with none present a long press shows nothing.
    val menu = LocalTrackMenuHostState.current
    val context = LocalContext.current
    // Held in remembered state so that the long-press lambda reads the position from the latest
    // layout, not the one from the first composition.
    val bounds = remember { mutableStateOf(IntRect.Zero) }
    // With no vm the handler is null, so combinedClickable offers no long-press action and only
    // the tap works.
    val onLongClick: (() -> Unit)? = vm?.let { { menu?.show(trackMenuRequest(it, track, bounds.value, context, onRemoveFromPlaylist)) } }
    Row(
        modifier.fillMaxWidth().onGloballyPositioned { bounds.value = it.boundsInRoot().roundToIntRect() }
            .combinedClickable(onLongClick = onLongClick, onClick = onClick).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(rememberAlbumArt(track), 46)
        Spacer(Modifier.width(12.dp))
        // The text column takes the width left after the artwork and the duration, so a long title
        // is cut short instead of pushing the duration off the row.
        Column(Modifier.weight(1f)) {
            Text(
                track.title,
                color = if (highlighted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The album becomes null unless showAlbum is set, and blank parts are filtered out:
            // artist "X" with album "One" reads "X · One", and a blank artist with showAlbum off
            // gives an empty line.
            Text(
                listOfNotNull(track.artist, track.album.takeIf { showAlbum }).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Integer division drops the leftover milliseconds, so 59999 ms reads "0:59" and a zero
        // duration reads "0:00".
        Text(track.durationMs.formatDuration(), style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The title's weight takes the spare width, so the trailing label always sits at the right end of
 * the header.
 */
@Composable
fun SectionTitle(title: String, trailing: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(trailing, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Shows all of a song section or folds it back. */
@Composable
fun SongSectionExpandButton(expanded: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.padding(horizontal = 10.dp)) {
        Icon(if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, contentDescription = null)
        Text(if (expanded) "收起" else "展开全部")
    }
}

/**
 * A 128 dp wide tile. The release date line appears only when publishTimeMs is above zero, so a
 * value of 0 adds no line.
 */
@Composable
fun ArtistAlbumItemContent(album: NeteaseAlbum, onClick: () -> Unit) {
    Column(Modifier.width(128.dp).clickable(onClick = onClick)) {
        Artwork(album.artworkUrl, 128, cornerRadius = 14)
        Text(album.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
        album.publishTimeMs.takeIf { it > 0L }?.let {
            Text(formatAlbumReleaseDate(it), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun playIcon() = Icon(Icons.Rounded.PlayArrow, contentDescription = "播放")

@Composable
fun shuffleIcon() = Icon(Icons.Rounded.Shuffle, contentDescription = "随机播放")

/**
 * MainActivityTest finds and presses the back arrow by this description. AutoMirrored flips the
 * arrow in right-to-left layouts.
 */
@Composable
fun backIcon() = Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")

/** The release day of an album, e.g. 2020-01-31. */
fun formatAlbumReleaseDate(timestampMs: Long): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(timestampMs))

/** Opens the folder's track list. */
fun folderClickAction(nav: NavHostController, folder: FolderRef): () -> Unit = {
    nav.navigate(Route.FolderTracks.route.replace("{folder}", Uri.encode(folder.folderPath)))
}

/** The folder's cover image (from the given SAF trees), looked up off the main thread. */
@Composable
fun rememberFolderArtByPath(context: Context, safTrees: List<String>, folderPath: String): String? {
    // The first value comes from FolderArtResolver.peek, so a cover can show in the first frame. A
    // new safTrees or folderPath restarts the producer, and the old value stays until it sets a
    // new one.
    val art by produceState(FolderArtResolver.peek(safTrees, folderPath), safTrees, folderPath) {
        value = folderArtForPath(context, safTrees, folderPath)
    }
    return art
}

/**
 * A document counts as audio only if it is a file whose MIME type starts with "audio/". A null
 * type counts as not audio.
 */
private fun DocumentFile.isAudio(): Boolean = isFile && type?.startsWith("audio/") == true

/** Audio files in [dir] and its subfolders. */
fun dirAudioCount(dir: DocumentFile): Int =
    dir.listFiles().sumOf { if (it.isDirectory) dirAudioCount(it) else if (it.isAudio()) 1 else 0 }

/**
 * Every audio file under [dir] as a playable track, in name order, folders first. Only what the
 * document itself tells is known (name, size, time); the rest stays empty.
 */
fun collectAll(dir: DocumentFile, context: Context): List<Track> =
    dir.listFiles().sortedWith(compareBy({ !it.isDirectory }, { it.name?.lowercase() })).flatMap { doc ->
        if (doc.isDirectory) collectAll(doc, context) else listOfNotNull(docTrack(doc, dir))
    }

/** The audio file [doc] of [dir] as a track, or null when it is not audio. */
internal fun docTrack(doc: DocumentFile, dir: DocumentFile): Track? {
    // collectAll drops the null result through listOfNotNull.
    if (!doc.isAudio()) return null
    val name = doc.name.orEmpty()
    // The id is the URI string's hash widened to Long, so the same document gets the same id on
    // every call. The title drops only the last extension ("Song.live.MP3" gives "Song.live"). The
    // format is that extension lowercased, or empty when the name has no dot.
    return Track(
        id = doc.uri.toString().hashCode().toLong(), uri = doc.uri.toString(), title = name.substringBeforeLast('.'),
        artist = "", album = "", albumArtist = "", genre = "", year = 0, trackNo = 0, discNo = 0, albumId = 0,
        durationMs = 0, bitrate = 0, sampleRate = 0, format = name.substringAfterLast('.', "").lowercase(),
        filePath = "", folderPath = "", folderName = dir.name.orEmpty(), size = doc.length(), dateAdded = 0,
        dateModified = doc.lastModified(), playCount = 0, rating = 0, favorite = false, replayGainTrack = null,
        replayGainAlbum = null, lyrics = null, hasEmbeddedArt = false,
    )
}
