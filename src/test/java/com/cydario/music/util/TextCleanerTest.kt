/*
 * Checks that TextCleaner.clean repairs garbled text, keeps sound text, joins letter-spaced words
 * and falls back on blank input. It also checks how cleanMultiline handles blank lines.
 */
package com.cydario.music.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TextCleanerTest {
    @Test
    fun repairsUtf8ReadAsLatin1() {
        // Encoding as UTF-8 and decoding those bytes as Latin-1 gives the garbled form that clean
        // must reverse.
        val garbled = String("周杰伦 晴天".toByteArray(Charsets.UTF_8), Charsets.ISO_8859_1)
        assertEquals("周杰伦 晴天", TextCleaner.clean(garbled))
    }

    @Test
    fun keepsCleanTextAndJoinsLetterSpacedWords() {
        // Single spaces between letters are joined, while the double space stays as one gap
        // between words.
        assertEquals("BEAT LOVE", TextCleaner.clean(" B E A T  L O V E "))
        assertEquals("Plain Title", TextCleaner.clean("Plain Title"))
        // A real Han title holding a character that garbled text often shows stays as it is.
        assertEquals("鐘", TextCleaner.clean("鐘"))
        assertEquals("fallback", TextCleaner.clean("   ", "fallback"))
        assertEquals("a\n\nb", TextCleaner.cleanMultiline("a\n\nb"))
        // Inner blank lines are kept, but input that is only whitespace gives null.
        assertNull(TextCleaner.cleanMultiline(" \n "))
    }
}
