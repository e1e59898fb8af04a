/*
 * Runs five lyric-provider searches for one track concurrently, each asking for up to four
 * candidates, then merges, deduplicates and caps them at twenty. A failed search yields an empty
 * list instead of failing the lookup.
 */
package com.cydario.music.translation

import com.cydario.music.data.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class SearchAlternativesTask(
    private val provider: OnlineLyricsProvider,
    private val track: Track
) {
    /**
     * The searches are started as async children of the caller's scope, and awaitAll suspends
     * until all five finish.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<OnlineLyricsCandidate> {
        // List order fixes result order, so distinctBy keeps the earliest provider's copy of a
        // duplicate.
        val searches = buildList {
            add(scope.async { runCatching { provider.searchKuGouCandidates(track, 4) }.getOrDefault(emptyList()) })
            add(scope.async { runCatching { provider.searchNetEaseCandidates(track, 4) }.getOrDefault(emptyList()) })
            add(scope.async { runCatching { provider.searchQqMusicCandidates(track, 4) }.getOrDefault(emptyList()) })
            add(scope.async { runCatching { provider.searchKuwoCandidates(track, 4) }.getOrDefault(emptyList()) })
            add(scope.async { runCatching { provider.searchLrcLibCandidates(track, 4) }.getOrDefault(emptyList()) })
        }
        // Candidates whose first six synced lines match (case-insensitive) count as duplicates.
        val alternatives = searches.awaitAll().flatten()
            .distinctBy { it.lyrics.syncedLyrics.lineSequence().take(6).joinToString("\n").lowercase() }
            .take(20)
        // error throws IllegalStateException only when every search came back empty or failed.
        if (alternatives.isEmpty()) error("没有找到其他可用的在线歌词")
        return alternatives
    }
}
