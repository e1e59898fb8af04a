/*
 * Draws one lazy-list card that shows an artist's introduction, collapsed to six lines with an
 * expand toggle. The caller owns all three states, so the expanded choice and the measured
 * overflow survive recomposition and can be shared. The text shows a placeholder until the profile
 * arrives. Each layout pass while collapsed records whether the text was cut off, and that flag
 * decides whether the toggle appears. For example, a ten-line introduction overflows at six lines,
 * so the button shows. A four-line one does not, so no button is drawn.
 */
package com.cydario.music.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cydario.music.artist.ArtistProfile

private class ArtistIntroductionItem(
    private val introductionExpanded: MutableState<Boolean>,
    private val introductionOverflow: MutableState<Boolean>,
    private val profileState: State<ArtistProfile?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The animated size change smooths the jump between six lines and the full text when the
        // toggle flips.
        Surface(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp).animateContentSize(), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant.copy(.58f)) {
            Column(Modifier.padding(14.dp)) {
                Text("艺术家简介", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(6.dp))
                // The state is read inside composition, so the card recomposes when the profile
                // loads and swaps the placeholder for the real introduction.
                val profile = profileState.value
                Text(profile?.introduction ?: "正在联网获取艺术家资料…", color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = if (introductionExpanded.value) Int.MAX_VALUE else 6, overflow = TextOverflow.Ellipsis, onTextLayout = { layout ->
                    // Overflow is only measured while the text is collapsed
                    if (!introductionExpanded.value) introductionOverflow.value = layout.hasVisualOverflow
                }, style = MaterialTheme.typography.bodyMedium)
                // Expanded is checked as well because overflow stops being updated once expanded,
                // which keeps the collapse button available.
                if (introductionOverflow.value || introductionExpanded.value) IconButton({ introductionExpanded.value = !introductionExpanded.value }, Modifier.align(Alignment.End)) {
                    ArtistIntroToggleIcon(introductionExpanded)
                }
            }
        }
    }
}
