/*
 * Fetches time-synced lyrics paired with Chinese translation lines from five online lyric services
 * over HttpURLConnection requests. Each service's candidates method runs one search request, then
 * downloads lyrics hit by hit until its limit is met. Before that, all but the LRCLIB method rank
 * the hits by title, artist and duration and keep the top eight. A hit is kept only when a
 * service-specific aligner turns its lyrics into an OnlineBilingualLyrics. The aligners rebuild
 * the original lines as LRC text and give each line a translation string, blank where none
 * matched. search walks the services in order with limit one and returns the first hit, while
 * searchAlternatives collects a few hits from every service.
 */
package com.cydario.music.translation

import android.util.Base64
import com.cydario.music.data.model.Track
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.zip.InflaterInputStream
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Looks up time-synced lyrics with Chinese translations from KuGou, NetEase, QQ Music, Kuwo and LRCLIB. */
class OnlineLyricsProvider {
    /**
     * Sources are tried one at a time in a fixed order, and the first one that returns aligned
     * lyrics wins. A failed request or bad JSON from a source moves on to the next source; when no
     * source has lyrics, the first such failure is thrown, else a not-found error. The cancellation
     * checks between sources stop the search before the next network round trip starts.
     */
    suspend fun search(track: Track): OnlineBilingualLyrics = withContext(Dispatchers.IO) {
        var failure: Throwable? = null
        // Wraps one source call so that a thrown exception becomes null and the chain moves on.
        // Per-song download errors are already swallowed inside each source, so what lands in
        // failure is mostly a failed search request or an unparsable search response. The elvis
        // keeps only the earliest exception.
        val attempt = { source: (Track) -> OnlineBilingualLyrics? ->
            runCatching { source(track) }.onFailure { failure = failure ?: it }.getOrNull()
        }
        attempt(::searchKuGou)?.let { return@withContext it }
        coroutineContext.ensureActive()
        attempt(::searchNetEase)?.let { return@withContext it }
        coroutineContext.ensureActive()
        attempt(::searchQqMusic)?.let { return@withContext it }
        coroutineContext.ensureActive()
        attempt(::searchKuwo)?.let { return@withContext it }
        coroutineContext.ensureActive()
        // LRCLIB runs last with no check after it. The expression parses as throwing the recorded
        // failure, or the not-found IllegalStateException when every source simply came back
        // empty.
        attempt(::searchLrcLib) ?: throw failure ?: IllegalStateException("未找到带中文翻译的在线歌词")
    }

    /**
     * Unlike search, every source is queried here, one after another, and a source that throws
     * just adds nothing. Results keep source order with caps of 6, 5, 5, 5 and 5, so at most 26
     * candidates come back; an empty list means no source produced aligned lyrics.
     */
    suspend fun searchAlternatives(track: Track): List<OnlineLyricsCandidate> = withContext(Dispatchers.IO) {
        coroutineScope {
            buildList {
                addAll(runCatching { searchKuGouCandidates(track, 6) }.getOrDefault(emptyList()))
                addAll(runCatching { searchNetEaseCandidates(track, 5) }.getOrDefault(emptyList()))
                addAll(runCatching { searchQqMusicCandidates(track, 5) }.getOrDefault(emptyList()))
                addAll(runCatching { searchKuwoCandidates(track, 5) }.getOrDefault(emptyList()))
                addAll(runCatching { searchLrcLibCandidates(track, 5) }.getOrDefault(emptyList()))
            }
        }
    }

    /**
     * Limit 1 stops the download loop at the first aligned hit, so search makes as few lyric
     * requests as possible.
     */
    private fun searchNetEase(track: Track): OnlineBilingualLyrics? = searchNetEaseCandidates(track, 1).firstOrNull()?.lyrics

    internal fun searchNetEaseCandidates(track: Track, limit: Int): List<OnlineLyricsCandidate> {
        // Blank fields are dropped so the query has no stray space; a blank artist searches the
        // title alone.
        val keyword = listOf(track.title, track.artist).filter { it.isNotBlank() }.joinToString(" ")
        val search = get("https://music.163.com/api/search/get?s=${encode(keyword)}&type=1&limit=12&offset=0")
        val songs = JSONObject(search).optJSONObject("result")?.optJSONArray("songs") ?: return emptyList()
        // Scoring: +100 for an exact normalized title, or +40 if the hit's title contains the
        // track title. Then +50 if the artist names contain the track artist, and +35 if the
        // durations are within 5 s (only when the track duration is known). Example: exact title,
        // matching artist and 3 s off gives 185. The sort is stable, so ties keep the service's
        // order.
        val ranked = (0 until songs.length())
            .mapNotNull { songs.optJSONObject(it) }
            .sortedByDescending { song ->
                val title = normalize(song.optString("name"))
                // Names are concatenated with no separator because this string only feeds the
                // containment test; the displayed artist below uses " / ".
                val artist = song.optJSONArray("artists")?.let { array ->
                    buildString { for (i in 0 until array.length()) append(array.optJSONObject(i)?.optString("name")) }
                }.orEmpty()
                val duration = song.optLong("duration", 0L)
                (if (title == normalize(track.title)) 100 else if (title.contains(normalize(track.title))) 40 else 0) +
                    (if (normalize(artist).contains(normalize(track.artist))) 50 else 0) +
                    (if (track.durationMs > 0L && abs(duration - track.durationMs) <= 5_000L) 35 else 0)
            }
            .take(8)
        val results = mutableListOf<OnlineLyricsCandidate>()
        for (song in ranked) {
            // Hits without a positive numeric id cannot be looked up and are skipped.
            val id = song.optLong("id", -1L).takeIf { it > 0L } ?: continue
            // A failed or malformed lyric request skips only this song, since the search itself
            // has already succeeded.
            val payload = runCatching {
                JSONObject(get("https://music.163.com/api/song/lyric?id=$id&lv=1&tv=1"))
            }.getOrNull() ?: continue
            val original = payload.optJSONObject("lrc")?.optString("lyric").orEmpty()
            val translation = payload.optJSONObject("tlyric")?.optString("lyric").orEmpty()
            // Both texts are timestamped LRC and are paired by time. A song whose translation is
            // missing or too sparse is dropped here.
            val bilingual = alignBilingualLrc(original = original, translation = translation, provider = "网易云音乐") ?: continue
            val artists = buildList {
                val array = song.optJSONArray("artists")
                if (array != null) {
                    for (i in 0 until array.length()) array.optJSONObject(i)?.optString("name")?.takeIf { it.isNotBlank() }?.let { add(it) }
                }
            }.joinToString(" / ")
            results += OnlineLyricsCandidate(
                key = "netease:$id",
                title = song.optString("name").ifBlank { track.title },
                artist = artists.ifBlank { track.artist },
                durationMs = song.optLong("duration", 0L),
                lyrics = bilingual,
            )
            // Stops once enough candidates exist, so further lyric requests are made only while
            // earlier hits fail to align.
            if (results.size >= limit) break
        }
        return results
    }

    /**
     * Gives each original line the translation with the closest timestamp, accepted only within
     * 1.2 s. Unmatched lines get a blank, so the translation list stays index-aligned with the LRC
     * lines. Example: an original at 12,300 ms with translations at 11,000 and 12,900 ms takes the
     * 12,900 one, which is 600 ms away.
     */
    private fun alignBilingualLrc(original: String, translation: String, provider: String): OnlineBilingualLyrics? {
        val originals = parseTimedLrc(original)
        val translations = parseTimedLrc(translation)
        // Returns null when either text has no parseable timed lines, which is the usual result
        // when a song has no translation.
        if (originals.isEmpty() || translations.isEmpty()) return null
        val translated = originals.map { orig ->
            val nearest = translations.minByOrNull { trans -> abs(trans.first - orig.first) }
            if (nearest != null && abs(nearest.first - orig.first) <= 1_200L) nearest.second else ""
        }
        // Needs at least three translated lines and at least a quarter of the originals: 8 lines
        // need 3, 40 lines need 10.
        if (translated.count { it.isNotBlank() } < maxOf(3, originals.size / 4)) return null
        // Stamps go through lrcTime, so every fraction comes out as two digits.
        val lrc = originals.joinToString("\n") { (timeMs, text) -> "${lrcTime(timeMs)}$text" }
        return OnlineBilingualLyrics(lrc, translated, provider)
    }

    /**
     * Keeps only lines of the form [m:ss.xx]text with non-blank text and turns the stamp into
     * milliseconds. Metadata tags such as [ar:…] fail the pattern and are skipped.
     */
    private fun parseTimedLrc(raw: String): List<Pair<Long, String>> = raw.lineSequence().mapNotNull { line ->
        val match = LRC_LINE.matchEntire(line.trim()) ?: return@mapNotNull null
        val time = match.groupValues[1]
        val minutes = time.substringBefore(':').toLongOrNull() ?: return@mapNotNull null
        val seconds = time.substringAfter(':').toDoubleOrNull() ?: return@mapNotNull null
        // Seconds are read as a decimal: "[01:23.45]" gives 60,000 + 23,450 = 83,450 ms. A
        // two-digit fraction is therefore hundredths and a single digit is tenths.
        val timeMs = minutes * 60_000L + (seconds * 1_000L).toLong()
        val text = match.groupValues[2].trim()
        if (text.isBlank()) null else timeMs to text
    }.toList()

    private fun searchQqMusic(track: Track): OnlineBilingualLyrics? = searchQqMusicCandidates(track, 1).firstOrNull()?.lyrics

    internal fun searchQqMusicCandidates(track: Track, limit: Int): List<OnlineLyricsCandidate> {
        val keyword = listOf(track.title, track.artist).filter { it.isNotBlank() }.joinToString(" ")
        val search = get(
            "https://c.y.qq.com/soso/fcgi-bin/client_search_cp?p=1&n=12&format=json&inCharset=utf8&outCharset=utf-8&w=${encode(keyword)}",
            referer = QQ_REFERER,
        )
        // A missing data.song.list yields an empty result rather than an error, but a non-JSON
        // body still throws from the JSONObject constructor.
        val list = JSONObject(search).optJSONObject("data")?.optJSONObject("song")?.optJSONArray("list") ?: return emptyList()
        val ranked = (0 until list.length())
            .mapNotNull { list.optJSONObject(it) }
            .sortedByDescending { item ->
                val title = normalize(item.optString("songname"))
                val artist = qqArtists(item)
                val duration = item.optLong("interval", 0L) * 1_000L
                (if (title == normalize(track.title)) 100 else if (title.contains(normalize(track.title)) || normalize(track.title).contains(title)) 45 else 0) +
                    (if (normalize(artist).contains(normalize(track.artist))) 50 else 0) +
                    (if (track.durationMs > 0L && abs(duration - track.durationMs) <= 5_000L) 35 else 0)
            }
            .take(8)
        val results = mutableListOf<OnlineLyricsCandidate>()
        for (item in ranked) {
            val songMid = item.optString("songmid")
            val songId = item.optLong("songid", -1L)
            // Both identifiers are needed: the mid for the original-lyric request and the numeric
            // id for the translation request.
            if (songMid.isBlank() || songId <= 0L) continue
            // The returned lyric text is HTML-escaped, so it is unescaped before parsing. Any
            // failure leaves it blank and the song is skipped.
            val original = runCatching {
                JSONObject(
                    get(
                        "https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg?format=json&nobase64=1&g_tk=5381&songmid=${encode(songMid)}",
                        referer = "https://y.qq.com/n/ryqq/songDetail/$songMid",
                    ),
                ).optString("lyric")
            }.getOrNull()?.decodeHtmlEntities().orEmpty()
            if (original.isBlank()) continue
            // The translation comes from a separate form POST whose response wraps the text in a
            // contentts CDATA section. A failed request or a missing section leaves it blank,
            // which makes alignBilingualLrc return null below.
            val translation = runCatching {
                postForm(
                    endpoint = "https://c.y.qq.com/qqmusic/fcgi-bin/lyric_download.fcg",
                    referer = QQ_REFERER,
                    form = mapOf("version" to "15", "miniversion" to "82", "lrctype" to "4", "musicid" to songId.toString()),
                )
            }.getOrNull()?.let { response ->
                QQ_TRANSLATION_CDATA.find(response)?.groupValues?.getOrNull(1).orEmpty()
            }?.decodeHtmlEntities().orEmpty()
            val bilingual = alignBilingualLrc(original, translation, "QQ音乐") ?: continue
            results += OnlineLyricsCandidate(
                key = "qq:$songMid",
                title = item.optString("songname").ifBlank { track.title },
                artist = qqArtists(item).ifBlank { track.artist },
                durationMs = item.optLong("interval", 0L) * 1_000L,
                lyrics = bilingual,
            )
            if (results.size >= limit) break
        }
        return results
    }

    /**
     * Joins the non-blank singer names with " / ". The result is used both for ranking and for the
     * displayed artist.
     */
    private fun qqArtists(item: JSONObject): String = item.optJSONArray("singer")?.let { singers ->
        (0 until singers.length()).mapNotNull { singers.optJSONObject(it)?.optString("name")?.takeIf(String::isNotBlank) }.joinToString(" / ")
    }.orEmpty()

    private fun searchKuGou(track: Track): OnlineBilingualLyrics? = searchKuGouCandidates(track, 1).firstOrNull()?.lyrics

    internal fun searchKuGouCandidates(track: Track, limit: Int): List<OnlineLyricsCandidate> {
        val keyword = listOf(track.title, track.artist).filter { it.isNotBlank() }.joinToString(" ")
        // The track duration is sent in milliseconds, clamped to zero when negative.
        val candidates = JSONObject(
            get(
                "https://lyrics.kugou.com/search" +
                    "?ver=1&man=yes&client=pc" +
                    "&keyword=${encode(keyword)}" +
                    "&duration=${track.durationMs.coerceAtLeast(0L)}" +
                    "&hash=",
            )
        ).optJSONArray("candidates") ?: return emptyList()
        // Ranked by candidateScore; the stable sort keeps the service's order on ties.
        val ranked = (0 until candidates.length())
            .mapNotNull { candidates.optJSONObject(it) }
            .sortedByDescending { candidateScore(track, it) }
            .take(8)
        val results = mutableListOf<OnlineLyricsCandidate>()
        for (candidate in ranked) {
            // Both id and accesskey are required to build the download URL.
            val id = candidate.optString("id").takeIf { it.isNotBlank() } ?: continue
            val key = candidate.optString("accesskey").takeIf { it.isNotBlank() } ?: continue
            val downloadUrl = "https://lyrics.kugou.com/download" +
                "?ver=1&client=pc" +
                "&id=${encode(id)}&accesskey=${encode(key)}" +
                "&fmt=krc&charset=utf8"
            // The download JSON carries the encoded KRC in content. Any failure while fetching or
            // decoding skips this candidate.
            val parsed = runCatching {
                decodeKuGou(JSONObject(get(downloadUrl)).optString("content"))
            }.getOrNull() ?: continue
            if (parsed.translatedLines.all { it.isNullOrBlank() }) continue
            results += OnlineLyricsCandidate(
                key = "kugou:$id",
                title = candidate.optString("song").ifBlank { track.title },
                artist = candidate.optString("singer").ifBlank { track.artist },
                durationMs = candidate.optLong("duration", 0L),
                lyrics = parsed,
            )
            if (results.size >= limit) break
        }
        return results
    }

    /**
     * Same 100/45 title, 50 artist and 35 duration points as the other rankers, but the artist
     * bonus requires a non-blank track artist. Example: exact title, matching singer, 2 s off and
     * a language field gives 100 + 50 + 35 + 5 = 190.
     */
    private fun candidateScore(track: Track, item: JSONObject): Int {
        val song = normalize(item.optString("song"))
        val singer = normalize(item.optString("singer"))
        val title = normalize(track.title)
        val artist = normalize(track.artist)
        // The candidate's duration is compared directly with track.durationMs, so both are treated
        // as milliseconds.
        val duration = item.optLong("duration", 0L)
        val score = (if (song == title) 100 else if (song.contains(title) || title.contains(song)) 45 else 0) +
            (if (artist.isNotBlank() && singer.contains(artist)) 50 else 0) +
            (if (track.durationMs > 0L && abs(duration - track.durationMs) <= 5_000L) 35 else 0)
        // Candidates that declare a language are slightly preferred.
        return score + (if (item.optString("language").isNotBlank()) 5 else 0)
    }

    /**
     * Undoes the KRC transport in four steps: Base64, a four-byte "krc1" header, a byte-wise XOR
     * of the rest, then zlib inflation to KRC text. Translations come from the embedded language
     * line and are matched to lyric lines by position, not by time.
     */
    private fun decodeKuGou(content: String): OnlineBilingualLyrics? {
        if (content.isBlank()) return null
        val encrypted = Base64.decode(content, Base64.DEFAULT)
        // A payload of four bytes or fewer, or one with another header, is not treated as KRC and
        // yields null.
        if (encrypted.size <= 4 || String(encrypted, 0, 4, Charsets.US_ASCII) != "krc1") return null
        // XOR key applied to the KRC payload after the "krc1" header.
        val key = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        // Output byte i is payload byte i+4 XORed with key[i % key.size], so the key repeats every
        // 16 bytes.
        val compressed = ByteArray(encrypted.size - 4) { index ->
            (encrypted[index + 4].toInt() xor key[index % key.size].toInt()).toByte()
        }
        // InflaterInputStream expects a zlib stream; corrupt data throws and is caught by the
        // caller's runCatching.
        val krc = InflaterInputStream(ByteArrayInputStream(compressed)).bufferedReader().use { it.readText() }
        val translations = decodeKuGouTranslations(krc) ?: return null
        // KRC lines are [number,number]text with inline word tags. Only the first number is kept,
        // used as the start in milliseconds, and the tags are stripped to leave plain text.
        val sourceLines = krc.lineSequence().mapNotNull { line ->
            val match = KRC_LINE.matchEntire(line.trim()) ?: return@mapNotNull null
            val startMs = match.groupValues[1].toLongOrNull() ?: return@mapNotNull null
            // Lines whose text is empty after tag removal are still kept, so every KRC timing line
            // holds one index for the positional match below.
            val text = match.groupValues[3].replace(KRC_WORD, "").trim()
            startMs to text
        }.toList()
        if (sourceLines.isEmpty()) return null
        // The i-th translation row goes to the i-th lyric line; missing rows become blank and
        // extra rows are ignored.
        val aligned = sourceLines.indices.map { index -> translations.getOrNull(index).orEmpty().trim() }
        if (aligned.count(String::isNotBlank) < 2) return null
        val lrc = sourceLines.joinToString("\n") { (startMs, text) -> "${lrcTime(startMs)}$text" }
        return OnlineBilingualLyrics(lrc, aligned, "酷狗 KRC")
    }

    /**
     * The [language:…] line holds Base64 JSON whose content array lists blocks. The first block
     * with type 1 is used as the translation, and its lyricContent holds one array of string
     * pieces per lyric line. Any missing level returns null, which makes decodeKuGou fail.
     */
    private fun decodeKuGouTranslations(krc: String): List<String>? {
        val languageLine = krc.lineSequence().firstOrNull { it.startsWith("[language:") } ?: return null
        val base64 = languageLine.substringAfter("[language:").substringBeforeLast(']')
        val json = String(Base64.decode(base64, Base64.DEFAULT), Charsets.UTF_8)
        val content = JSONObject(json).optJSONArray("content") ?: return null
        val translationBlock = (0 until content.length())
            .mapNotNull(content::optJSONObject)
            .firstOrNull { it.optInt("type", -1) == 1 }
            ?.optJSONArray("lyricContent")
            ?: return null
        return (0 until translationBlock.length()).map { index ->
            val pieces = translationBlock.optJSONArray(index) ?: JSONArray()
            buildString {
                for (i in 0 until pieces.length()) append(pieces.optString(i))
            }
        }
    }

    private fun searchKuwo(track: Track): OnlineBilingualLyrics? = searchKuwoCandidates(track, 1).firstOrNull()?.lyrics

    internal fun searchKuwoCandidates(track: Track, limit: Int): List<OnlineLyricsCandidate> {
        val keyword = listOf(track.title, track.artist).filter { it.isNotBlank() }.joinToString(" ")
        val raw = get(
            "https://search.kuwo.cn/r.s?all=${encode(keyword)}&ft=music&itemset=web_2013&client=kt&pn=0&rn=12&rformat=json&encoding=utf8",
            referer = "https://www.kuwo.cn/",
        )
        // The search reply is not parsed as JSON; the regex pulls single-quoted ARTIST, DURATION,
        // MUSICRID and NAME fields. These must appear in that order within one brace-free span.
        // Group 3 is the digits after MUSIC_ and group 2 is a duration in seconds.
        val ranked = KUWO_SEARCH_ITEM.findAll(raw)
            .map {
                KuwoHit(
                    id = it.groupValues[3],
                    title = it.groupValues[4].decodeHtmlEntities(),
                    artist = it.groupValues[1].decodeHtmlEntities(),
                    durationMs = (it.groupValues[2].toLongOrNull() ?: 0L) * 1_000L,
                )
            }
            .sortedByDescending { hit ->
                val title = normalize(hit.title)
                val artist = normalize(hit.artist)
                (if (title == normalize(track.title)) 100 else if (title.contains(normalize(track.title)) || normalize(track.title).contains(title)) 45 else 0) +
                    (if (artist.contains(normalize(track.artist))) 50 else 0) +
                    (if (track.durationMs > 0L && abs(hit.durationMs - track.durationMs) <= 5_000L) 35 else 0)
            }
            .take(8)
        val results = mutableListOf<OnlineLyricsCandidate>()
        for (hit in ranked) {
            val response = runCatching {
                JSONObject(get("https://www.kuwo.cn/openapi/v1/www/lyric/getlyric?musicId=${encode(hit.id)}", referer = "https://www.kuwo.cn/"))
            }.getOrNull() ?: continue
            // A response without data.lrclist skips this hit.
            val rows = response.optJSONObject("data")?.optJSONArray("lrclist") ?: continue
            val lines = (0 until rows.length()).mapNotNull { index ->
                val row = rows.optJSONObject(index) ?: return@mapNotNull null
                val text = row.optString("lineLyric").trim()
                // time is a string of seconds, so "12.34" becomes 12,340 ms. Rows with no
                // parseable time or with blank text are dropped.
                val time = row.optString("time").toDoubleOrNull()?.let { (it * 1_000).toLong() } ?: return@mapNotNull null
                if (text.isBlank()) null else time to text
            }
            // This data has no separate translation field, so extractKuwoBilingual finds
            // translations among the lines themselves.
            val bilingual = extractKuwoBilingual(lines) ?: continue
            results += OnlineLyricsCandidate(
                key = "kuwo:${hit.id}",
                title = hit.title.ifBlank { track.title },
                artist = hit.artist.ifBlank { track.artist },
                durationMs = hit.durationMs,
                lyrics = bilingual,
            )
            if (results.size >= limit) break
        }
        return results
    }

    /**
     * Checks each adjacent pair of lines. A line is kept as an original with the next line as its
     * translation when it has kana, Hangul syllables or a character in 'A'..'z', and the next has
     * a CJK ideograph and differs from it. Only matched originals are emitted, so untranslated
     * lines are left out of the LRC. A list of zero or one line gives an empty loop.
     */
    private fun extractKuwoBilingual(lines: List<Pair<Long, String>>): OnlineBilingualLyrics? {
        val bilingual = mutableListOf<Pair<Long, String>>()
        val translations = mutableListOf<String>()
        for (index in 0 until lines.lastIndex) {
            val original = lines[index]
            val translation = lines[index + 1]
            val originalIsForeign = original.second.any { it.code in 0x3040..0x30ff || it.code in 0xac00..0xd7af || it.code in 'A'.code..'z'.code }
            val translationIsChinese = translation.second.any { it.code in 0x4e00..0x9fff }
            if (originalIsForeign && translationIsChinese && translation.second != original.second) {
                bilingual += original.first to original.second
                translations += translation.second
            }
        }
        // Fewer than three pairs is not treated as bilingual.
        if (bilingual.size < 3) return null
        val lrc = bilingual.joinToString("\n") { (time, text) -> "${lrcTime(time)}$text" }
        return OnlineBilingualLyrics(lrc, translations, "酷我音乐")
    }

    private fun searchLrcLib(track: Track): OnlineBilingualLyrics? = searchLrcLibCandidates(track, 1).firstOrNull()?.lyrics

    /**
     * Searches by title, artist and album fields rather than a joined keyword. Results are taken
     * in the service's order without ranking, and only the first eight are examined. A non-array
     * body throws from JSONArray, which search records as a failure.
     */
    internal fun searchLrcLibCandidates(track: Track, limit: Int): List<OnlineLyricsCandidate> {
        val raw = get(
            "https://lrclib.net/api/search" +
                "?track_name=${encode(track.title)}" +
                "&artist_name=${encode(track.artist)}" +
                "&album_name=${encode(track.album)}",
        )
        val results = JSONArray(raw)
        val candidates = mutableListOf<OnlineLyricsCandidate>()
        for (index in 0 until minOf(results.length(), 8)) {
            val item = results.optJSONObject(index) ?: continue
            val lrc = item.optString("syncedLyrics")
            val bilingual = extractBilingualLrc(lrc) ?: continue
            candidates += OnlineLyricsCandidate(
                key = "lrclib:${item.optLong("id", index.toLong())}",
                title = item.optString("trackName").ifBlank { track.title },
                artist = item.optString("artistName").ifBlank { track.artist },
                durationMs = (item.optDouble("duration", 0.0) * 1_000.0).toLong(),
                lyrics = bilingual,
            )
            if (candidates.size >= limit) break
        }
        return candidates
    }

    /**
     * Handles LRC in which a translation repeats its original's timestamp. Lines are grouped by
     * the exact stamp text in first-seen order; the first text at a stamp is the original. The
     * first later text that passes looksChineseTranslation becomes its translation. "[00:12.30]"
     * and "[00:12.3]" count as different stamps.
     */
    private fun extractBilingualLrc(raw: String): OnlineBilingualLyrics? {
        if (raw.isBlank()) return null
        val rows = linkedMapOf<String, MutableList<String>>()
        raw.lineSequence().forEach { line ->
            val match = LRC_LINE.matchEntire(line.trim()) ?: return@forEach
            rows.getOrPut(match.groupValues[1]) { mutableListOf() } += match.groupValues[2].trim()
        }
        if (rows.isEmpty()) return null
        val originals = mutableListOf<Pair<String, String>>()
        val translations = mutableListOf<String>()
        rows.forEach { (time, texts) ->
            val original = texts.firstOrNull().orEmpty()
            val translation = texts.drop(1).firstOrNull { it.looksChineseTranslation(original) }.orEmpty()
            originals += time to original
            translations += translation
        }
        // Needs at least three translated rows and a third of all rows: 30 rows need 10.
        if (translations.count(String::isNotBlank) < maxOf(3, originals.size / 3)) return null
        // The stamp text is reused as written instead of going through lrcTime.
        val lrc = originals.joinToString("\n") { (time, text) -> "[$time]$text" }
        return OnlineBilingualLyrics(lrc, translations, "LRCLIB")
    }

    /**
     * True when this text has a CJK unified ideograph (U+4E00–U+9FFF), the original has kana,
     * Hangul syllables or a character in 'A'..'z', and the two differ. These are the same
     * character tests as extractKuwoBilingual.
     */
    private fun String.looksChineseTranslation(original: String): Boolean =
        any { it.code in 0x4e00..0x9fff } &&
            (original.any { it.code in 0x3040..0x30ff || it.code in 0xac00..0xd7af || it.code in 'A'.code..'z'.code }) &&
            this != original

    /**
     * Reading responseCode sends the request, so all headers are set before it. A non-2xx status
     * throws IllegalStateException carrying the code, and the body is always decoded as UTF-8.
     * Callers that pass no referer send the KuGou site.
     */
    private fun get(url: String, referer: String = "https://www.kugou.com/"): String {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 12_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("User-Agent", "CydarioMusic/0.1 lyrics-provider")
            connection.setRequestProperty("Referer", referer)
            if (connection.responseCode !in 200..299) {
                error("歌词源请求失败（HTTP ${connection.responseCode}）")
            }
            connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        } finally {
            // The connection is disconnected on success and on every throw, including the non-2xx
            // error.
            connection.disconnect()
        }
    }

    /**
     * The body is written and its stream closed before responseCode is read, since reading the
     * code sends the request.
     */
    private fun postForm(endpoint: String, referer: String, form: Map<String, String>): String {
        val connection = URI(endpoint).toURL().openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 12_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("User-Agent", "CydarioMusic/0.1 lyrics-provider")
            connection.setRequestProperty("Referer", referer)
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            // Keys and values are form-encoded and joined with & in map insertion order, for
            // example "lrctype=4&musicid=123".
            val body = form.entries.joinToString("&") { (key, value) ->
                "${encode(key)}=${encode(value)}"
            }
            connection.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
            if (connection.responseCode !in 200..299) {
                error("歌词源请求失败（HTTP ${connection.responseCode}）")
            }
            connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Decimal and hex numeric references become characters first, so "&#65;" and "&#x41;" both
     * give "A". Numbers that overflow Int or are not valid code points stay as written. Only the
     * five named entities below are handled.
     */
    private fun String.decodeHtmlEntities(): String {
        // Text without '&' has no entity and is returned unchanged.
        if ('&' !in this) return this
        return this
            .replace(HTML_NUMERIC_ENTITY) { match ->
                val raw = match.groupValues[1]
                val codePoint = when {
                    raw.startsWith("x", ignoreCase = true) -> raw.drop(1).toIntOrNull(16)
                    else -> raw.toIntOrNull()
                } ?: return@replace match.value
                runCatching { String(Character.toChars(codePoint)) }.getOrDefault(match.value)
            }
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            // Last, so an escaped entity such as "&amp;lt;" stays the literal text "&lt;".
            .replace("&amp;", "&")
    }

    /**
     * Form encoding turns spaces into '+', so "a b" becomes "a+b".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    /**
     * Lowercases and removes whitespace and punctuation runs, so "Don't Stop!" and "dont stop"
     * both become "dontstop".
     */
    private fun normalize(value: String): String = value.lowercase().replace(Regex("[\\s\\p{Punct}]+"), "")

    /**
     * Formats as [mm:ss.xx] with truncated hundredths: 83,459 ms gives minutes 1, seconds 83 % 60
     * = 23 and hundredths 459 / 10 = 45, so "[01:23.45]".
     */
    private fun lrcTime(timeMs: Long): String {
        val minutes = timeMs / 60_000L
        val seconds = (timeMs / 1_000L) % 60L
        val hundredths = (timeMs % 1_000L) / 10L
        return "[%02d:%02d.%02d]".format(minutes, seconds, hundredths)
    }

    /**
     * Holds one regex-matched Kuwo search result; durationMs is already converted from seconds.
     */
    private data class KuwoHit(
        val id: String,
        val title: String,
        val artist: String,
        val durationMs: Long,
    )

    companion object {
        private const val QQ_REFERER = "https://y.qq.com"
        /**
         * Matches KRC timing lines: two bracketed comma-separated numbers followed by the line
         * text.
         */
        private val KRC_LINE = Regex("^\\[(\\d+),(\\d+)](.*)$")
        /**
         * Inline tags of three comma-separated numbers, removed to leave the plain lyric text.
         */
        private val KRC_WORD = Regex("<\\d+,\\d+,\\d+>")
        /**
         * Captures only the first stamp on a line: 1–3 minute digits, 1–2 second digits and an
         * optional 1–3 digit fraction. On "[00:01.00][00:05.00]text", group 2 is "[00:05.00]text".
         */
        private val LRC_LINE = Regex("^\\[([0-9]{1,3}:[0-9]{1,2}(?:\\.[0-9]{1,3})?)](.*)$")
        private val KUWO_SEARCH_ITEM = Regex(
            "'ARTIST':'([^']*)'[^{}]*?'DURATION':'(\\d+)'[^{}]*?'MUSICRID':'MUSIC_(\\d+)'[^{}]*?'NAME':'([^']*)'",
        )
        /**
         * Lazy and DOT_MATCHES_ALL, so a multi-line CDATA body is captured up to the first closing
         * tag.
         */
        private val QQ_TRANSLATION_CDATA = Regex("<contentts\\b[^>]*><!\\[CDATA\\[(.*?)]]></contentts>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        /**
         * Group 1 is either x followed by hex digits, or plain decimal digits.
         */
        private val HTML_NUMERIC_ENTITY = Regex("&#(x[0-9a-fA-F]+|\\d+);")
    }
}
