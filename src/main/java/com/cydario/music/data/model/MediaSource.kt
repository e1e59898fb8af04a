/*
 * Names where a playable item comes from, each with a stored string key.
 */
package com.cydario.music.data.model

enum class MediaSource(val key: String) {
    Local("local"),
    Netease("netease");

    companion object {
        /**
         * A null or unmatched key falls back to Local.
         */
        fun fromKey(key: String?): MediaSource = entries.find { it.key == key } ?: Local
    }
}
