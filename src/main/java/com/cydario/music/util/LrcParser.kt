package com.cydario.music.util

object LrcParser {

    // [mm:ss] [mm:ss.xx] [mm:ss.xxx]
    private val TIME_REGEX = Regex("""\[(\d{1,3}):(\d{1,2})(?:\.(\d{1,3}))?]""")
    // Pull out an `[offset:+/-N]` header (in ms) if present.
    private val OFFSET_REGEX = Regex("""\[offset:([+-]?\d+)]""")

    /**
     * Parse an `.lrc` document into a time-ordered list of [LrcLine]. Unknown
     * meta tags (`[ti:]`, `[ar:]`, `[al:]`, …) are skipped. If a line has
     * multiple timestamps, each becomes its own entry.
     */
    fun parse(raw: String?): List<LrcLine> {
        if (raw.isNullOrBlank()) return emptyList()

        val lines = mutableListOf<LrcLine>()
        // The offset is picked up while reading lines, so it only shifts lines from its own header
        // onward, and a later offset tag overrides it.
        var globalOffsetMs = 0L
        raw.lineSequence().forEach { line ->
            OFFSET_REGEX.find(line)?.let { match ->
                globalOffsetMs = match.groupValues[1].toLong()
            }
            val times = TIME_REGEX.findAll(line).map { partial ->
                val m = partial.groupValues[1].toLong()
                val s = partial.groupValues[2].toLong()
                val fraction = partial.groupValues[3]
                // The fraction is read as thousandths: "5" becomes 500 ms, "12" becomes 120 ms and
                // "123" stays 123 ms.
                val ms = if (fraction.isEmpty()) 0L else fraction.padEnd(3, '0').take(3).toLong()
                // For example, [01:02.5] gives 60000 + 2000 + 500 = 62500 ms.
                60_000 * m + 1_000 * s + ms
            }.toList()

            if (times.isEmpty()) return@forEach
            val text = line.replace(TIME_REGEX, "").trim()
            // Lines that have timestamps but no text are dropped.
            if (text.isBlank()) return@forEach
            for (time in times) {
                lines.add(LrcLine(timeMs = time + globalOffsetMs, text = text))
            }
        }

        // sortedBy is stable, so entries with equal times keep their file order.
        return lines.sortedBy { it.timeMs }
    }

    /**
     * Plain-text view of a document: every non-blank line becomes one
     * [LrcLine] with `timeMs = 0`.
     */
    fun plain(raw: String?): List<LrcLine> =
        raw?.lineSequence()
            ?.map { l -> LrcLine(0L, l.trim()) }
            ?.filter { it.text.isNotBlank() }
            ?.toList()
            .orEmpty()

    /**
     * Given a parsed [lines] list and the current playback [positionMs], return
     * the index of the line that should be highlighted (the latest line whose
     * timestamp is `<= positionMs`). Returns `-1` when no line has started yet.
     */
    fun indexAt(lines: List<LrcLine>, positionMs: Long): Int {
        if (lines.isEmpty()) return -1
        var result = -1
        for (i in lines.indices) {
            // The early break relies on lines being in ascending time order, as parse returns
            // them.
            if (lines[i].timeMs <= positionMs) result = i else break
        }
        return result
    }
}
