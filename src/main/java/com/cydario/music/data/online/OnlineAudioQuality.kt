/*
 * Lists the selectable streaming qualities, each with a lookup key, a display label and a
 * description.
 */
package com.cydario.music.data.online

enum class OnlineAudioQuality(
    val key: String,
    val label: String,
    val description: String
) {
    Standard("standard", "标准", "约 128 kbps"),
    Higher("higher", "较高", "约 192 kbps"),
    ExHigh("exhigh", "极高", "约 320 kbps"),
    Lossless("lossless", "无损", "FLAC 无损音质"),
    HiRes("hires", "Hi-Res", "高解析度无损音质");

    companion object {
        /**
         * Matches either the key or the enum name, and null or unknown input falls back to ExHigh,
         * so fromKey("HiRes") gives HiRes.
         */
        fun fromKey(value: String?): OnlineAudioQuality =
            entries.firstOrNull { it.key == value || it.name == value } ?: ExHigh
    }
}
