package com.cydario.music.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cydario.music.data.model.Track
import com.cydario.music.translation.OnlineLyricsCandidate
import com.cydario.music.ui.AppViewModel
import com.cydario.music.util.LrcParser
import com.cydario.music.util.LyricsResolver
import com.cydario.music.util.Prefs
import java.util.Locale

/**
 * Lyrics of [track]: the online lyrics chosen for it (with their translations under the lines),
 * else its own (tag or file beside it). Synced lines follow [positionMs] shifted by the track's
 * offset, and a tapped line seeks there. The header shifts the offset, searches online and lists
 * other versions to choose from.
 */
@Composable
internal fun LyricsPanel(vm: AppViewModel, track: Track, positionMs: Long, accent: Color, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val prefs = remember { Prefs.get(context) }
    val online by vm.onlineLyrics.state.collectAsStateWithLifecycle()
    val local by produceState(track.lyrics?.takeIf { it.isNotBlank() }, track) {
        // A new track starts from its own lyrics, not the last track's.
        value = track.lyrics?.takeIf { it.isNotBlank() }
        if (value != null) return@produceState
        val safTrees = (Prefs.scanFolders(prefs) + (prefs.getStringSet("saf_trees", emptySet()) ?: emptySet())).toList()
        value = LyricsResolver.resolve(context, track, safTrees)
    }
    val useOnline = online.trackId == track.id && online.hasOnlineLyrics
    val raw = if (useOnline) online.syncedLyrics else local
    val synced = remember(raw) { LrcParser.parse(raw) }
    // Text without time tags is shown as plain lines that neither follow nor seek.
    val lines = synced.ifEmpty { remember(raw) { LrcParser.plain(raw) } }
    val offsetMs by rememberLyricsOffsetMs(prefs, track.id)
    val current = if (synced.isEmpty()) -1 else LrcParser.indexAt(lines, positionMs + offsetMs)
    val listState = rememberLazyListState()
    LaunchedEffect(current) { if (current >= 0) listState.animateScrollToItem((current - 2).coerceAtLeast(0)) }
    Column(modifier) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            val shift = { deltaMs: Int -> Prefs.setLyricsOffsetMs(prefs, track.id, offsetMs + deltaMs) }
            TextButton(onClick = { shift(-500) }) { Text("-0.5s", color = Color.White) }
            Text(
                String.format(Locale.ROOT, "偏移 %+.1fs", offsetMs / 1_000f),
                color = Color.White.copy(alpha = 0.7f),
                modifier = Modifier.padding(top = 12.dp),
            )
            TextButton(onClick = { shift(500) }) { Text("+0.5s", color = Color.White) }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = SearchLyrics(vm.onlineLyrics)) { Text("搜索", color = Color.White) }
            TextButton(onClick = vm.onlineLyrics::searchAlternatives) { Text("其他版本", color = Color.White) }
        }
        if (online.loading || online.alternativesLoading) CircularProgressIndicator(color = Color.White)
        (online.error ?: online.alternativesError)?.let { error ->
            Row {
                Text(error, color = Color.White.copy(alpha = 0.8f), modifier = Modifier.weight(1f).padding(top = 12.dp))
                TextButton(onClick = ClearLyricsError(vm.onlineLyrics)) { Text("关闭", color = Color.White) }
            }
        }
        if (online.alternatives.isNotEmpty()) {
            val onSelect: (OnlineLyricsCandidate) -> Unit = { SelectLyricsCandidateAction(vm.onlineLyrics::selectAlternative, it)() }
            val item = LyricsAlternativeItem(online.alternatives, online, onSelect, accent)
            TextButton(onClick = vm.onlineLyrics::dismissAlternatives) { Text("返回歌词", color = Color.White) }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(online.alternatives.size) { item(this, it) }
            }
            return@Column
        }
        if (lines.isEmpty() && !online.loading) {
            Text("暂无歌词", color = Color.White.copy(alpha = 0.6f), modifier = Modifier.padding(vertical = 24.dp))
        }
        LazyColumn(state = listState) {
            itemsIndexed(lines) { index, line ->
                val active = index == current
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = synced.isNotEmpty()) { vm.seekTo((line.timeMs - offsetMs).coerceAtLeast(0L)) }
                        .semantics { selected = active }
                        .padding(vertical = 8.dp),
                ) {
                    Text(
                        line.text,
                        color = Color.White.copy(alpha = if (active) 1f else 0.45f),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    )
                    if (useOnline) online.translatedLines.getOrNull(index)?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = Color.White.copy(alpha = if (active) 0.8f else 0.35f), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

/** The lyrics offset of [trackId] as Prefs hold it now, following each write (the panel's and the more drawer's). */
@Composable
internal fun rememberLyricsOffsetMs(prefs: SharedPreferences, trackId: Long): State<Int> =
    produceState(Prefs.lyricsOffsetMs(prefs, trackId), trackId) {
        value = Prefs.lyricsOffsetMs(prefs, trackId)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, _ -> value = Prefs.lyricsOffsetMs(p, trackId) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        awaitDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
