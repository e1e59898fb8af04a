/*
 * The choice of playback source, with a stored key and a Chinese display label.
 */
package com.cydario.music.data.model

enum class PlaybackSourceMode(
    val key: String,
    val label: String
) {
    Local("local", "本地"),
    Online("online", "在线");

    companion object {
        fun fromKey(key: String?): PlaybackSourceMode {
            // A null or unknown key defaults to Local.
            return entries.firstOrNull { it.key == key } ?: Local
        }
    }
}
