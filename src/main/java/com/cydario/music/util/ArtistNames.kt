/*
 * Splits an artist credit string into separate cleaned names that are unique regardless of case.
 * If splitting leaves nothing usable, it falls back to the whole cleaned string.
 */
package com.cydario.music.util

object ArtistNames {
    /**
     * Splits on feat, featuring, ft or with markers (optionally after an opening bracket, with an
     * optional dot or colon), on spaced &, /, +, x, on ×, and on runs of comma, semicolon,
     * enumeration-comma or NUL characters.
     */
    private val separators = Regex(
        """(?:(?:\s+|[（(\[]\s*)(?:feat(?:uring)?|ft|with)\.?\s*[:：]?\s*)|(?:\s+(?:&|＆|/|／|\+|[xX])\s+)|(?:\s*×\s*)|[;,，；、\u0000]+""",
        RegexOption.IGNORE_CASE
    )

    fun split(value: String): List<String> {
        // Two or more slashes are treated as a list separator rather than part of a name.
        val preferredSeparator = if (value.count { it == '/' || it == '／' } >= 2) value
            .replace('/', ';')
            .replace('／', ';')
        else value
        return preferredSeparator.split(separators)
            .map(TextCleaner::clean)
            .map { it.trim().trim('(', ')', '（', '）', '[', ']', '【', '】') }
            .map { it.removeSuffix(".").trim() }
            .filter { it.isNotBlank() && it != "<unknown>" }
            .distinctBy { it.lowercase() }
            .ifEmpty { listOfNotNull(TextCleaner.clean(value).ifBlank { null }) }
    }
}
