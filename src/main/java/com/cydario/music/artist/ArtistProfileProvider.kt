/*
 * Resolves an artist name to a profile with a display name, avatar, introduction and source label.
 * It tries the music.163.com search and introduction APIs first, then MusicBrainz, then a fixed
 * placeholder. Results are cached under the normalized name, so peek only reads the cache and get
 * fills it. A semaphore caps network lookups at three at a time, and each runs on the IO
 * dispatcher.
 */
package com.cydario.music.artist

import com.cydario.music.network.MusicBrainzClient
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

class ArtistProfileProvider {
    /**
     * Entries are never removed, so a placeholder profile stays cached for that name as well.
     */
    private val cache = ConcurrentHashMap<String, ArtistProfile>()
    /**
     * Callers beyond three suspend until a permit is released.
     */
    private val permits = Semaphore(3)

    /**
     * Does not suspend or fetch, and returns null until get has stored a profile for the
     * normalized name.
     */
    fun peek(name: String): ArtistProfile? = cache[name.normalize()]

    suspend fun get(name: String, fallbackArtwork: String?): ArtistProfile {
        val key = name.normalize()
        cache[key]?.let {
            // The fallback artwork is applied only to the returned copy, so the cached entry keeps
            // its null avatar.
            return if (it.avatarUrl == null && fallbackArtwork != null) it.copy(avatarUrl = fallbackArtwork) else it
        }
        return permits.withPermit {
            // The cache is checked again after taking a permit, so callers that waited on the same
            // name reuse the stored result instead of fetching again.
            cache[key] ?: withContext(Dispatchers.IO) {
                // Any exception from the primary lookup turns into the MusicBrainz profile or the
                // placeholder, and either one is then cached.
                runCatching { fetch(name, fallbackArtwork) }
                    .recover { musicBrainzProfile(name, fallbackArtwork) ?: ArtistProfile(name, fallbackArtwork, "暂无在线艺术家介绍。", "本地音乐库") }
                    .getOrThrow()
                    .also { cache[key] = it }
            }
        }
    }

    private fun fetch(name: String, fallbackArtwork: String?): ArtistProfile {
        val search = JSONObject(get("https://music.163.com/api/search/get?s=${encode(name)}&type=100&limit=8&offset=0"))
        val artists = search.optJSONObject("result")?.optJSONArray("artists")
        val candidates = (0 until (artists?.length() ?: 0)).mapNotNull { artists?.optJSONObject(it) }
        // An exact match after normalization wins, so searching "ACDC" picks "AC/DC"; otherwise
        // the first search hit is used.
        val artist = candidates.firstOrNull { it.optString("name").normalize() == name.normalize() }
            ?: candidates.firstOrNull()
            ?: return musicBrainzProfile(name, fallbackArtwork) ?: ArtistProfile(name, fallbackArtwork, "暂无在线艺术家介绍。", "本地音乐库")
        // With no id, -1 is used and no introduction request is made, so the briefDesc fallbacks
        // below supply the text.
        val id = artist.optLong("id", -1)
        // Only values starting with "http" are accepted, so empty fields fall through to the next
        // choice.
        val avatar = artist.optString("picUrl").takeIf { it.startsWith("http") }
            ?: artist.optString("img1v1Url").takeIf { it.startsWith("http") }
            ?: fallbackArtwork
        val descriptionPayload = if (id > 0) JSONObject(get("https://music.163.com/api/artist/introduction?id=$id")) else JSONObject()
        val sections = descriptionPayload.optJSONArray("introduction")
        var intro = ""
        // Prefer the section titled "简介"; otherwise keep the first non-blank one.
        if (sections != null) for (index in 0 until sections.length()) {
            val section = sections.optJSONObject(index) ?: continue
            val title = section.optString("ti")
            val content = section.optString("txt").trim()
            if (content.isNotBlank() && (title.contains("简介") || intro.isBlank())) intro = content
            // For sections [A, 简介], A is kept first and then replaced by the 简介 text, and the scan
            // stops there.
            if (title.contains("简介") && content.isNotBlank()) break
        }
        if (intro.isBlank()) intro = descriptionPayload.optString("briefDesc").trim()
        if (intro.isBlank()) intro = artist.optString("briefDesc").trim()
        return if (intro.isBlank()) {
            // MusicBrainz text is preferred over the placeholder, but it carries the avatar chosen
            // above.
            musicBrainzProfile(name, avatar) ?: ArtistProfile(artist.optString("name").ifBlank { name }, avatar, "暂无在线艺术家介绍。", "网易云音乐")
        } else {
            ArtistProfile(artist.optString("name").ifBlank { name }, avatar, intro, "网易云音乐")
        }
    }

    /**
     * runCatching turns network and parse failures into null, and the inner return null also ends
     * the whole function.
     */
    private fun musicBrainzProfile(name: String, fallbackArtwork: String?): ArtistProfile? = runCatching {
        val query = encode("artist:\"$name\"")
        val payload = JSONObject(get("https://musicbrainz.org/ws/2/artist/?query=$query&fmt=json&limit=6"))
        val artists = payload.optJSONArray("artists") ?: return null
        val candidates = (0 until artists.length()).mapNotNull { artists.optJSONObject(it) }
        // Without an exact normalized match, the candidate with the highest "score" is used.
        val match = candidates.firstOrNull { it.optString("name").normalize() == name.normalize() } ?: candidates.maxByOrNull { it.optInt("score") } ?: return null
        val canonicalName = match.optString("name").ifBlank { name }
        val area = match.optJSONObject("area")?.optString("name").orEmpty().ifBlank { match.optString("country") }
        val type = when (match.optString("type").lowercase()) { "person" -> "音乐人"; "group" -> "音乐团体"; "orchestra" -> "管弦乐团"; "choir" -> "合唱团"; else -> "音乐艺术家" }
        val lifeSpan = match.optJSONObject("life-span")
        val begin = lifeSpan?.optString("begin").orEmpty()
        val end = lifeSpan?.optString("end").orEmpty()
        // Keeps at most five non-blank tag names.
        val tags = match.optJSONArray("tags")?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it)?.optString("name") }.filter { it.isNotBlank() }.take(5) }.orEmpty()
        val introduction = buildString {
            append(canonicalName).append(" 是").append(if (area.isBlank()) "" else "来自 $area 的").append(type).append("。")
            match.optString("disambiguation").takeIf { it.isNotBlank() }?.let { append(" ").append(it) }
            // With begin "1990" and no end, the text reads as active since 1990; with both dates
            // present it gives a range.
            if (begin.isNotBlank()) append(if (end.isBlank()) " 开始活跃于 $begin。" else " 活跃时期：$begin 至 $end。")
            if (tags.isNotEmpty()) append(" 相关风格：").append(tags.joinToString("、")).append("。")
        }
        ArtistProfile(canonicalName, fallbackArtwork, introduction, "MusicBrainz")
    }.getOrNull()

    private fun get(url: String): String {
        // MusicBrainz requests are delegated to MusicBrainzClient, and all other URLs use a direct
        // connection with timeouts and browser-like headers.
        if (url.startsWith("https://musicbrainz.org/")) return MusicBrainzClient.get(url)
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.apply {
                connectTimeout = 8_000; readTimeout = 12_000
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) CydarioMusic/0.1")
                setRequestProperty("Referer", "https://music.163.com/")
            }
            // A non-2xx status throws IllegalStateException, which the caller's runCatching
            // absorbs.
            if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode}")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally { connection.disconnect() }
    }

    private fun encode(value: String) = URLEncoder.encode(value, StandardCharsets.UTF_8.name())
    /**
     * Lowercases the name and strips runs of whitespace and ASCII punctuation, since \p{Punct}
     * covers only ASCII, so full-width punctuation is kept.
     */
    private fun String.normalize() = lowercase().replace(Regex("[\\s\\p{Punct}]+"), "")
}
