/*
 * Checks that LrcParser turns LRC text into time-sorted lines, that indexAt picks the last line
 * already started, and that plain gives untimed lines.
 */
package com.cydario.music.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LrcParserTest {
    @Test
    fun parsesTimesFractionsRepeatsAndOffset() {
        val raw = """
            [ti:Song]
            [00:01.5]first
            [00:03.12][00:00.250]twice
            [00:04]
            [offset:+100]
            [01:02.005]late
        """.trimIndent()
        val lines = LrcParser.parse(raw)
        // Here [00:01.5] is 1500 ms and each stamp repeats its line. [ti:] and the textless
        // [00:04] give nothing. The +100 offset moves only "late", which comes after it: 62005 +
        // 100 = 62105.
        assertEquals(
            listOf(LrcLine(250, "twice"), LrcLine(1500, "first"), LrcLine(3120, "twice"), LrcLine(62105, "late")),
            lines
        )
        // Nothing starts before 250 ms, so the result is -1. At 3000 ms the last started line is
        // index 1, at 1500 ms.
        assertEquals(-1, LrcParser.indexAt(lines, 100))
        assertEquals(1, LrcParser.indexAt(lines, 3000))
        assertEquals(3, LrcParser.indexAt(lines, 99_000))
    }

    @Test
    fun plainKeepsNonBlankLinesAtZero() {
        assertEquals(listOf(LrcLine(0, "a"), LrcLine(0, "b")), LrcParser.plain(" a \n\n b"))
        assertEquals(emptyList<LrcLine>(), LrcParser.parse("no timestamps here"))
    }
}
