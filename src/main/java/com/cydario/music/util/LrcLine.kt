package com.cydario.music.util

/**
 * A single timed line of lyrics. [timeMs] is the line's start position in the
 * source audio; [text] is the lyric content.
 */
data class LrcLine(val timeMs: Long, val text: String)
