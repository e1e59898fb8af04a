/*
 * Normalizes display text and, when it still looks misdecoded, repairs it by trying other charset
 * readings. normalizeDecoratedText applies NFKC, turns format characters into spaces and rejoins
 * letter-spaced words. looksMojibake decides whether the costlier repair step runs at all. That
 * step builds candidates with recode and keeps the one that score rates lowest. cleanMultiline
 * applies clean to each line separately.
 */
package com.cydario.music.util

import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.text.Normalizer

object TextCleaner {
    private val gbk: Charset = Charset.forName("GBK")
    private val windows1252: Charset = Charset.forName("Windows-1252")
    /**
     * These characters mark text as likely misdecoded: looksMojibake treats any of them as a
     * trigger, and score adds a penalty for each one present.
     */
    private val suspiciousTokens = listOf(
        "\uFFFD",
        "\u8119",
        "\u8117",
        "\u8128",
        "\u8129",
        "\u811b",
        "\u8130",
        "\u8126",
        "\u95bf",
        "\u95bb",
        "\u5a11",
        "\u95ba",
        "\u95b9",
        "\u95b8",
        "\u95c2",
        "\u59ab",
        "\u9418"
    )
    private val multiSpace = "\\s{2,}".toRegex()

    fun clean(value: String?, fallback: String = ""): String {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return fallback
        // A value that turns blank only after normalization also returns fallback.
        var normalized = normalizeDecoratedText(raw).ifBlank { fallback }
        if (!looksMojibake(normalized)) return normalized

        // The linked set keeps insertion order and drops duplicate candidates; raw and normalized
        // are included so the unchanged reading can still win.
        val candidates = linkedSetOf(raw, normalized).apply {
            add(recode(raw, StandardCharsets.ISO_8859_1, StandardCharsets.UTF_8))
            add(recode(raw, windows1252, StandardCharsets.UTF_8))
            add(recode(raw, gbk, StandardCharsets.UTF_8))
            add(recode(raw, StandardCharsets.ISO_8859_1, gbk))
            add(recode(raw, windows1252, gbk))
        }.map { normalizeDecoratedText(it) }.filter { it.isNotBlank() }

        val best = candidates.minByOrNull(::score) ?: normalized
        val bestScore = score(best)
        val currentScore = score(normalized)
        // A candidate replaces the text only if it scores more than 4 lower: with a current score
        // of 40, a best of 36 is ignored (40 < 40 is false) while 35 wins (39 < 40).
        if (bestScore + 4 < currentScore) normalized = best.trim()
        return normalized
    }

    fun cleanMultiline(value: String?): String? {
        if (value.isNullOrBlank()) return null
        // Each line is cleaned on its own with an empty fallback, so blank lines stay as empty
        // lines; a result that is blank after trimming becomes null.
        return value.lineSequence()
            .map { clean(it) }
            .joinToString("\n")
            .trim()
            .ifBlank { null }
    }

    private fun normalizeDecoratedText(value: String): String {
        // NFKC folds compatibility forms, such as fullwidth letters, into their plain equivalents
        // before the other steps.
        val nfkc = Normalizer.normalize(value, Normalizer.Form.NFKC)
        val noInvisible = buildString(nfkc.length) {
            nfkc.forEach { ch ->
                if (ch == '\n' || ch == '\t') {
                    append(ch)
                } else if (Character.getType(ch).toByte() == Character.FORMAT) {
                    append(' ')
                } else {
                    append(ch)
                }
            }
        }
        return noInvisible.lineSequence()
            .map { line -> collapseLetterSpacedWords(line).trim() }
            .joinToString("\n")
            .trim()
    }

    private fun collapseLetterSpacedWords(line: String): String {
        if (line.none { it.isWhitespace() }) return line
        // Runs of two or more spaces separate words, and single spaces inside a part may be letter
        // spacing; "H e l l o  W o r l d" splits into two parts, each collapses, and they join as
        // "Hello World".
        return line.trim().split(multiSpace)
            .filter { it.isNotBlank() }
            .joinToString(" ") { part ->
                if (looksLetterSpaced(part)) part.replace(Regex("\\s+"), "")
                    .replace(Regex("\\s*(['’])\\s*"), "$1")
                else part.replace(Regex("\\s+"), " ")
            }
    }

    private fun looksLetterSpaced(part: String): Boolean {
        val tokens = part.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        if (tokens.size < 2) return false
        // Every token must be one letter, digit or apostrophe, or a letter or digit followed by an
        // apostrophe, so "a big" is left as it is.
        return tokens.all { token ->
            (token.length == 1 && (token[0].isLetterOrDigit() || token[0] == '\'' || token[0] == '’')) ||
                (token.length == 2 && token[0].isLetterOrDigit() && (token[1] == '\'' || token[1] == '’'))
        }
    }

    private fun looksMojibake(value: String): Boolean {
        if (suspiciousTokens.any { value.contains(it) }) return true
        // Any character in the C1 control range 0x80–0x9F also counts as a sign of misdecoding.
        return value.any { ch -> ch == '\uFFFD' || (ch.code in 0x80..0x9F) }
    }

    /**
     * Unmappable characters make the encoding throw, and malformed bytes decode as U+FFFD, so a
     * wrong guess scores worse. Any exception keeps the input.
     */
    private fun recode(value: String, from: Charset, to: Charset): String {
        return runCatching {
            // Re-encodes the characters as bytes in from, then decodes those bytes as to, which
            // reverses a decode made with the wrong charset.
            to.decode(from.newEncoder().encode(CharBuffer.wrap(value))).toString()
        }.getOrDefault(value)
    }

    private fun score(value: String): Int {
        var score = 0
        value.forEach { ch ->
            when {
                ch == '\uFFFD' -> score += 30
                ch.isISOControl() && ch != '\n' && ch != '\t' -> score += 24
                ch.code in 0x80..0x9F -> score += 18
                Character.getType(ch).toByte() == Character.FORMAT -> score += 8
                Character.UnicodeScript.of(ch.code) == Character.UnicodeScript.HAN -> score -= 2
                ch.isLetterOrDigit() -> score -= 1
            }
        }
        val lower = value.lowercase()
        // Each listed token adds 10 once, however often it occurs.
        suspiciousTokens.forEach { token ->
            if (lower.contains(token.lowercase())) score += 10
        }
        return score
    }
}
