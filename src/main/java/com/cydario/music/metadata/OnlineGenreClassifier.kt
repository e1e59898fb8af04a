/*
 * Looks up a genre for an artist and a sample title by querying the MusicBrainz web service, then
 * maps free-form tags onto a fixed set of Chinese category labels. classify tries a recording
 * search first and falls back to an artist search. Each search keeps its best-scoring hit and
 * fetches that hit's genres and tags, and bestGenre adds up tag counts per category. Two
 * concurrent maps cache the results, and a blank string marks a lookup that found nothing.
 */
package com.cydario.music.metadata

import com.cydario.music.network.MusicBrainzClient
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class OnlineGenreClassifier {
    /**
     * Keyed by normalized "artist|title"; values are category labels or blank.
     */
    private val recordingCache = ConcurrentHashMap<String, String>()
    /**
     * Keyed by normalized artist only, so every title by that artist shares this fallback.
     */
    private val artistCache = ConcurrentHashMap<String, String>()

    // A blank cache entry stores a lookup that found no genre.
    fun classify(artist: String, sampleTitle: String): String? {
        // Example: "AC/DC" with "Back In Black" gives the key "acdc|backinblack".
        val recordingKey = "${normalize(artist)}|${normalize(sampleTitle)}"
        // A blank entry returns null without any network call.
        recordingCache[recordingKey]?.let { return it.ifBlank { null } }

        // An exception, null or blank result falls through to the artist path, and nothing is
        // cached for the recording at this step.
        runCatching { classifyRecording(artist, sampleTitle) }
            .getOrNull()
            ?.ifBlank { null }
            ?.let { recordingCache[recordingKey] = it; return it }

        val artistKey = normalize(artist)
        // A blank artist entry is skipped here and leads to a fresh artist lookup. For the same
        // title, only the blank recording entry stops repeated lookups.
        artistCache[artistKey]?.ifBlank { null }?.let {
            recordingCache[recordingKey] = it
            return it
        }

        // A failed lookup is not cached, so a later call asks again.
        return runCatching { classifyArtist(artist) }
            .onSuccess { artistCache[artistKey] = it.orEmpty(); recordingCache[recordingKey] = it.orEmpty() }
            .getOrNull()
    }

    private fun classifyArtist(artistName: String): String? {
        val query = encode("artist:\"$artistName\"")
        val search = JSONObject(MusicBrainzClient.get("https://musicbrainz.org/ws/2/artist/?query=$query&fmt=json&limit=5"))
        val artists = search.optJSONArray("artists") ?: return null
        val candidates = objects(artists)
        // An exact normalized name match wins over a higher score. Otherwise the highest score
        // among up to five hits is used.
        val artist = candidates.firstOrNull { normalize(it.optString("name")) == normalize(artistName) }
            ?: candidates.maxByOrNull { it.optInt("score", 0) }
            ?: return null
        // The threshold applies even to an exact name match, so an exact match scoring 65 yields
        // null.
        if (artist.optInt("score", 0) < 70) return null

        // If the detail fetch fails or the id is blank, the genres and tags on the search hit
        // itself are used.
        val detail = fetchDetails("artist", artist.optString("id"))
        return bestGenre(detail ?: artist)
    }

    private fun classifyRecording(artist: String, title: String): String? {
        if (title.isBlank()) return null
        val query = encode("recording:\"$title\" AND artist:\"$artist\"")
        val search = JSONObject(MusicBrainzClient.get("https://musicbrainz.org/ws/2/recording/?query=$query&fmt=json&limit=3"))
        val recordings = search.optJSONArray("recordings") ?: return null
        // Only the top-scoring result among three is considered, and it must reach 75.
        val recording = objects(recordings).maxByOrNull { it.optInt("score", 0) }
            ?.takeIf { it.optInt("score", 0) >= 75 }
            ?: return null
        return bestGenre(fetchDetails("recording", recording.optString("id")) ?: recording)
    }

    private fun fetchDetails(type: String, id: String): JSONObject? {
        // A blank id would produce a malformed URL, so no request is sent.
        if (id.isBlank()) return null
        return runCatching {
            JSONObject(MusicBrainzClient.get("https://musicbrainz.org/ws/2/$type/$id?inc=genres+tags&fmt=json"))
        }.getOrNull()
    }

    private fun bestGenre(entity: JSONObject): String? {
        val tags = mutableListOf<Pair<String, Int>>()
        collectTags(entity.optJSONArray("genres"), tags)
        collectTags(entity.optJSONArray("tags"), tags)
        // Example: rock count 3, post-rock count 2 and seen live count 5. "seen live" is dropped,
        // rock gives 摇滚 3 and post-rock gives 后摇 2, so 摇滚 is returned. Counts of zero or below
        // count as 1.
        return tags
            .map { (name, count) -> name.trim().lowercase() to count.coerceAtLeast(1) }
            .filterNot { (tag, _) ->
                tag in IGNORED_TAGS || tag.length !in 2..40
            }
            .mapNotNull { (tag, count) -> tag.stableCategory()?.let { category -> category to count } }
            .groupBy({ it.first }, { it.second })
            .mapValues { it.value.sum() }
            .maxByOrNull { it.value }
            ?.key
    }

    private fun collectTags(array: JSONArray?, target: MutableList<Pair<String, Int>>) {
        array ?: return
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val name = item.optString("name")
            // A tag without a count weighs 1.
            if (name.isNotBlank()) target += name to item.optInt("count", 1)
        }
    }

    /**
     * The first matching branch wins, so order matters. "hardcore techno" maps to 电子 before
     * "hardcore" can reach 朋克, "post-rock" maps to 后摇 before plain "rock", and "synthesizer v"
     * is checked before plain "synth".
     */
    private fun String.stableCategory(): String? = when {
        containsAny("touhou", "doujin") -> "同人音乐"
        containsAny("vocaloid", "voice synth", "synthesizer v") -> "Vocaloid"
        containsAny("anime", "anison") -> "动漫音乐"
        containsAny("video game", "game music", "vgm") -> "游戏音乐"
        containsAny("soundtrack", "film score", "original score") -> "原声"
        containsAny("hardcore techno", "gabber", "hardstyle", "breakcore", "speedcore", "j-core") -> "电子"
        containsAny("metal", "metalcore", "deathcore") -> "金属"
        containsAny("hip hop", "hip-hop", "rap", "trap") -> "嘻哈"
        containsAny("punk", "hardcore") -> "朋克"
        contains("post-rock") || contains("post rock") -> "后摇"
        containsAny("rock", "shoegaze", "grunge") -> "摇滚"
        containsAny("electronic", "electronica", "techno", "trance", "house", "ambient", "synth", "drum and bass", "dubstep") -> "电子"
        containsAny("jazz", "bebop", "swing") -> "爵士"
        containsAny("classical", "baroque", "romantic era", "orchestral", "opera") -> "古典"
        containsAny("folk", "singer-songwriter") -> "民谣"
        containsAny("rhythm and blues", "r&b", "soul", "funk") -> "节奏布鲁斯"
        containsAny("country", "bluegrass") -> "乡村"
        containsAny("dance", "disco") -> "舞曲"
        containsAny("pop", "city pop") -> "流行"
        containsAny("blues") -> "布鲁斯"
        containsAny("reggae", "ska") -> "雷鬼"
        containsAny("world", "latin", "flamenco", "bossa nova") -> "世界音乐"
        contains("chiptune") -> "芯片音乐"
        contains("new age") -> "新世纪"
        else -> null
    }

    /**
     * These are plain, case-sensitive substring tests, which rely on bestGenre lowercasing tags
     * first.
     */
    private fun String.containsAny(vararg parts: String) = parts.any { contains(it) }

    private fun objects(array: JSONArray): List<JSONObject> =
        (0 until array.length()).mapNotNull(array::optJSONObject)

    /**
     * The quotes and spaces in the query are percent- or plus-encoded.
     */
    private fun encode(value: String) = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    /**
     * Runs of whitespace and ASCII punctuation are removed, so "Guns N' Roses" and "guns n roses"
     * both become "gunsnroses".
     */
    private fun normalize(value: String) = value.lowercase(Locale.ROOT).replace(Regex("[\\s\\p{Punct}]+"), "")

    companion object {
        // Tags are matched exactly, after trimming and lowercasing.
        private val IGNORED_TAGS = setOf(
            "seen live", "favorites", "favourite", "male vocalists", "female vocalists",
            "japanese", "english", "american", "british", "spotify", "albums i own"
        )
    }
}
