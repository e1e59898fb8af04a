/*
 * Builds the lambda a lazy list runs for each index, reading the candidate at that index from
 * items. A candidate is current when its synced lyrics equal those in state. Current rows blend
 * the accent 18% toward white at 72% alpha, and other rows use white at 11% alpha. Tapping
 * anywhere on the rounded surface passes the candidate to onSelect.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cydario.music.translation.OnlineLyricsCandidate
import com.cydario.music.translation.OnlineLyricsState
import com.cydario.music.util.formatDuration

// Item content for the online lyrics alternatives list; the candidate whose synced lyrics are shown is highlighted.
@Suppress("detekt:LongMethod")
internal fun LyricsAlternativeItem(
	items: List<OnlineLyricsCandidate>,
	state: OnlineLyricsState,
	onSelect: (OnlineLyricsCandidate) -> Unit,
	accent: Color,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
	val item = items[index]
	val current = item.lyrics.syncedLyrics == state.syncedLyrics
	Surface(
		modifier = Modifier.fillMaxWidth().clickable { onSelect(item) },
		shape = RoundedCornerShape(16.dp),
		color = if (current) lerp(accent, Color.White, 0.18f).copy(alpha = .72f) else Color.White.copy(alpha = .11f),
	) {
		// The text column sits on the left and the optional marker on the right, both centered
		// vertically.
		Row(
			modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
			verticalAlignment = Alignment.CenterVertically,
		) {
			// Weight 1 gives the column all the width the marker leaves, so long titles and
			// subtitles end in an ellipsis instead of pushing the marker out.
			Column(modifier = Modifier.weight(1f)) {
				Text(item.title, color = Color.White, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
				// Null parts are dropped, and so are a blank artist and a missing or non-positive
				// duration; for example, artist "", provider "P" and durationMs 0 yield just "P".
				Text(
					listOfNotNull(item.artist.takeIf { it.isNotBlank() }, item.lyrics.provider, item.durationMs?.takeIf { it > 0L }?.formatDuration()).joinToString(" · "),
					color = Color.White.copy(alpha = .66f),
					style = MaterialTheme.typography.bodySmall,
					maxLines = 1,
					overflow = TextOverflow.Ellipsis,
				)
			}
			// Every candidate whose synced lyrics equal the state's shows the marker, so
			// duplicates can mark more than one row.
			if (current) {
				Spacer(Modifier.width(10.dp))
				Text("当前", color = Color.White, style = MaterialTheme.typography.labelLarge)
			}
		}
	}
}
