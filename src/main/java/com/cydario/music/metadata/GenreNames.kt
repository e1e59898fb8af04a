/*
 * Splits a raw genre tag into cleaned, case-insensitively distinct names, and checks a genre
 * against that same list.
 */
package com.cydario.music.metadata

import com.cydario.music.util.TextCleaner

object GenreNames {
    private val separators = Regex("""\s*(?:;|,|/|\||\u0000|、|，)\s*""")
    private val placeholders = setOf("", "unknown", "<unknown>", "未知", "其他", "other", "未分类", "n/a", "none")

    fun values(raw: String): List<String> {
        return TextCleaner.clean(raw)
            .split(separators)
            .asSequence()
            .map { TextCleaner.clean(it).trim() }
            .filter {
                // Keeps names of 2 to 48 characters that are neither placeholders nor plain
                // numbers, so "17" and "Unknown" are dropped.
                it.length in 2..48 &&
                    it.lowercase() !in placeholders &&
                    it.toIntOrNull() == null
            }
            .distinctBy { it.lowercase() }
            .toList()
    }

    fun contains(raw: String, genre: String): Boolean = values(raw).any { it.equals(genre, ignoreCase = true) }
}
