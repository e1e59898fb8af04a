/*
 * Keeps the app's user settings in one private SharedPreferences file, with each setting read and
 * written by a getter and setter pair over a fixed key. Callers get the store through get and then
 * pass it to every accessor. Reads supply defaults, and some of them clamp numbers into range.
 * Most writes go through apply, which writes in the background, while the scan-folder writes use
 * commit, which blocks until the write is done. Lyrics offsets are kept per track and queue
 * collections per slot by adding the id to the key, and the folder list is carried over from an
 * older key when it is read.
 */
package com.cydario.music.util

import android.content.Context
import android.content.SharedPreferences
import com.cydario.music.data.model.PlaybackSourceMode
import com.cydario.music.data.online.OnlineAudioQuality
import com.cydario.music.playback.AudioOutputMode

object Prefs {
    private const val NAME = "cydario_prefs"
    private const val DEFAULT_NETEASE_API = "http://localhost:3000"

    /**
     * Uses the application context, so callers holding different contexts all open the same named
     * file.
     */
    fun get(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun replayGainMode(p: SharedPreferences) = p.getString("rg_mode", "off") ?: "off"
    fun setReplayGainMode(p: SharedPreferences, v: String) = p.edit().putString("rg_mode", v).apply()

    fun autoMixEnabled(p: SharedPreferences) = p.getBoolean("auto_mix_enabled", false)
    fun setAutoMixEnabled(p: SharedPreferences, v: Boolean) = p.edit().putBoolean("auto_mix_enabled", v).apply()

    fun speed(p: SharedPreferences) = p.getFloat("speed", 1.0f)
    fun setSpeed(p: SharedPreferences, v: Float) = p.edit().putFloat("speed", v).apply()

    /**
     * The value is clamped on both read and write, so a stored 1.5 reads back as 1.0 and a stored
     * -0.2 reads back as 0.0.
     */
    fun appVolume(p: SharedPreferences) = p.getFloat("app_volume", 1.0f).coerceIn(0f, 1f)
    fun setAppVolume(p: SharedPreferences, v: Float) =
        p.edit().putFloat("app_volume", v.coerceIn(0f, 1f)).apply()

    fun persistentBackgroundPlayback(p: SharedPreferences): Boolean =
        p.getBoolean("persistent_background_playback", false)

    fun setPersistentBackgroundPlayback(p: SharedPreferences, enabled: Boolean) =
        p.edit().putBoolean("persistent_background_playback", enabled).apply()

    fun shuffleEnabled(p: SharedPreferences) = p.getBoolean("shuffle_enabled", false)
    fun setShuffleEnabled(p: SharedPreferences, v: Boolean) = p.edit().putBoolean("shuffle_enabled", v).apply()

    // 0 = off, 1 = one, 2 = all
    fun repeatMode(p: SharedPreferences) = p.getInt("repeat_mode", 0).coerceIn(
        0,
        2,
    )

    /**
     * Clamps to the same 0..2 range as the getter, so passing 5 stores 2 and passing -1 stores 0.
     */
    fun setRepeatMode(p: SharedPreferences, v: Int) =
        p.edit().putInt("repeat_mode", v.coerceIn(0, 2)).apply()

    /**
     * If no value is stored yet, Auto's key is what gets passed to fromKey.
     */
    fun audioOutputMode(p: SharedPreferences): AudioOutputMode =
        AudioOutputMode.fromKey(p.getString("audio_output_mode", AudioOutputMode.Auto.key))

    fun setAudioOutputMode(p: SharedPreferences, mode: AudioOutputMode) =
        p.edit().putString("audio_output_mode", mode.key).apply()

    fun sleepMinutes(p: SharedPreferences) = p.getInt("sleep_minutes", 0)
    fun setSleepMinutes(p: SharedPreferences, v: Int) = p.edit().putInt("sleep_minutes", v).apply()

    /**
     * The track id is part of the key, so each track has its own offset, and a track with no entry
     * reads as 0.
     */
    fun lyricsOffsetMs(p: SharedPreferences, trackId: Long): Int =
        p.getInt("lyrics_offset_ms_$trackId", 0)

    fun setLyricsOffsetMs(p: SharedPreferences, trackId: Long, valueMs: Int) {
        val key = "lyrics_offset_ms_$trackId"
        // A zero offset deletes the key instead of storing 0, so tracks with no offset leave no
        // entry behind. Other values are clamped to ±30 s, so 45000 is stored as 30000.
        if (valueMs == 0) p.edit().remove(key).apply()
        else p.edit().putInt(key, valueMs.coerceIn(-30_000, 30_000)).apply()
    }

    fun favoritePlaylistCover(p: SharedPreferences): String? =
        p.getString("favorite_playlist_cover", null)

    /**
     * Null or blank deletes the entry, and the getter then returns null.
     */
    fun setFavoritePlaylistCover(p: SharedPreferences, uri: String?) {
        if (uri.isNullOrBlank()) p.edit().remove("favorite_playlist_cover").apply()
        else p.edit().putString("favorite_playlist_cover", uri).apply()
    }

    fun eqEnabled(p: SharedPreferences) = p.getBoolean("eq_enabled", false)
    fun setEqEnabled(p: SharedPreferences, v: Boolean) = p.edit().putBoolean("eq_enabled", v).apply()

    fun eqPresetName(p: SharedPreferences) = p.getString("eq_preset", "") ?: ""
    fun setEqPresetName(p: SharedPreferences, v: String) = p.edit().putString("eq_preset", v).apply()

    fun deepTagsEnabled(p: SharedPreferences) = p.getBoolean("deep_tags", false)
    fun setDeepTagsEnabled(p: SharedPreferences, v: Boolean) = p.edit().putBoolean("deep_tags", v).apply()

    /**
     * The current key wins whenever it holds anything. Only when it is empty is the older key
     * read, and that set is copied forward with commit so later reads find it under the current
     * key.
     */
    fun scanFolders(p: SharedPreferences): Set<String> {
        val saved = p.getStringSet("scan_folders", emptySet())?.toSet().orEmpty()
        if (saved.isNotEmpty()) return saved

        // Migrate folders stored under the older key
        val legacySafTrees = p.getStringSet("saf_trees", emptySet())?.toSet().orEmpty()
        if (legacySafTrees.isNotEmpty()) {
            p.edit().putStringSet("scan_folders", legacySafTrees).commit()
        }
        // If both keys are empty, the result is an empty set.
        return legacySafTrees
    }

    /**
     * Writes the same copy under both the current and the older key, so the two stay in step.
     */
    fun setScanFolders(p: SharedPreferences, v: Set<String>) {
        val snapshot = v.toSet()
        p.edit()
            .putStringSet("scan_folders", snapshot)
            .putStringSet("saf_trees", snapshot)
            .commit()
    }

    fun themeMode(p: SharedPreferences) = p.getString("theme_mode", "system") ?: "system"
    fun setThemeMode(p: SharedPreferences, v: String) = p.edit().putString("theme_mode", v).apply()

    fun playbackSourceMode(p: SharedPreferences): PlaybackSourceMode =
        PlaybackSourceMode.fromKey(p.getString("playback_source_mode", null))

    fun setPlaybackSourceMode(p: SharedPreferences, mode: PlaybackSourceMode) =
        p.edit().putString("playback_source_mode", mode.key).apply()

    /** The collection a queue slot was built from (PlaybackQueueCollection.encode), kept beside the saved queue. */
    fun queueCollection(p: SharedPreferences, slot: Long) = p.getString("queue_collection_$slot", null)
    /**
     * Passing null to putString removes the entry for that slot.
     */
    fun setQueueCollection(p: SharedPreferences, slot: Long, v: String?) = p.edit().putString("queue_collection_$slot", v).apply()

    /**
     * A stored value that is missing or blank after trimming falls back to the built-in default.
     */
    fun neteaseApiBaseUrl(p: SharedPreferences): String {
        val value = p.getString("netease_api_base_url", DEFAULT_NETEASE_API).orEmpty().trim()
        return value.ifBlank { DEFAULT_NETEASE_API }
    }

    fun neteaseApiBaseUrls(p: SharedPreferences): List<String> {
        val current = neteaseApiBaseUrl(p)
        val saved = p.getStringSet("netease_api_base_urls", emptySet())
            .orEmpty()
            .map { it.trim() }
            .filter { it.startsWith("http://") || it.startsWith("https://") }
            .filter { it.isNotBlank() }
            .toSet()
        return listOf(current) + (saved - current).sorted()
    }

    /**
     * Blank input resets to the default. The result becomes the current URL and is also added to
     * the saved set, so the set only grows here.
     */
    fun setNeteaseApiBaseUrl(p: SharedPreferences, value: String) {
        val normalized = value.trim().ifBlank { DEFAULT_NETEASE_API }
        val saved = p.getStringSet("netease_api_base_urls", emptySet()).orEmpty().toSet() + normalized
        p.edit()
            .putString("netease_api_base_url", normalized)
            .putStringSet("netease_api_base_urls", saved)
            .apply()
    }

    /**
     * Removes the URL only from the saved set, not from the current setting, so neteaseApiBaseUrls
     * still lists it first if it is current.
     */
    fun removeNeteaseApiBaseUrl(p: SharedPreferences, value: String): List<String> {
        val normalized = value.trim()
        val saved = p.getStringSet("netease_api_base_urls", emptySet()).orEmpty().toSet() - normalized
        p.edit().putStringSet("netease_api_base_urls", saved).apply()
        return saved.sorted()
    }

    fun neteaseAudioQuality(p: SharedPreferences): OnlineAudioQuality =
        OnlineAudioQuality.fromKey(p.getString("netease_audio_quality", OnlineAudioQuality.HiRes.key))

    fun setNeteaseAudioQuality(p: SharedPreferences, value: OnlineAudioQuality) =
        p.edit().putString("netease_audio_quality", value.key).apply()

    /**
     * A stored cookie that is blank is treated as if none were stored.
     */
    fun neteaseCookie(p: SharedPreferences): String? =
        p.getString("netease_cookie", null)?.takeIf { it.isNotBlank() }

    fun setNeteaseCookie(p: SharedPreferences, value: String?) {
        if (value.isNullOrBlank()) p.edit().remove("netease_cookie").apply()
        else p.edit().putString("netease_cookie", value).apply()
    }
}
