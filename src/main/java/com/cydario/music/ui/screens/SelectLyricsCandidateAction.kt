/*
 * Binds one OnlineLyricsCandidate to onSelect, so a no-argument invocation passes that candidate's
 * key.
 */
package com.cydario.music.ui.screens

import com.cydario.music.translation.OnlineLyricsCandidate

internal class SelectLyricsCandidateAction(
    private val onSelect: (String) -> Unit,
    private val candidate: OnlineLyricsCandidate,
) : () -> Unit {
    override fun invoke() {
        onSelect(candidate.key)
    }
}
