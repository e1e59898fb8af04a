/*
 * Converts lists of PlayableItem, and the SourceArtist lists nested in them, to a JSON string and
 * back. encode wraps the item objects in an object carrying a schema version and an "items" array.
 * decode accepts that shape or a bare array, which it hands to TrackJson and converts track by
 * track. An item's optional local track is stored by passing a one-element list through TrackJson,
 * so that format decides the nested layout. Optional fields are left out when null and read back
 * as null when missing or blank.
 */
package com.cydario.music.util

import com.cydario.music.data.model.MediaSource
import com.cydario.music.data.model.PlayableItem
import com.cydario.music.data.model.SourceArtist
import com.cydario.music.data.model.toPlayableItem
import org.json.JSONArray
import org.json.JSONObject

object PlayableItemJson {
    private const val SCHEMA_VERSION = 3

    fun encode(items: List<PlayableItem>): String = JSONObject().apply {
        put("schemaVersion", SCHEMA_VERSION)
        put("items", JSONArray().apply { items.forEach { put(encodeOne(it)) } })
    }.toString()

    fun decode(raw: String): List<PlayableItem> {
        val clean = raw.trim()
        // Input that is empty or only whitespace gives an empty list; malformed JSON is not caught
        // here, so the JSONObject constructor throws.
        if (clean.isBlank()) return emptyList()
        // A bare array holds plain tracks rather than the wrapped item format.
        if (clean.startsWith("[")) return TrackJson.decode(clean).map { it.toPlayableItem() }
        // A well-formed object with no "items" array also gives an empty list.
        val array = JSONObject(clean).optJSONArray("items") ?: return emptyList()
        // getJSONObject throws if any entry is not an object, whereas the artist decoders skip
        // such entries.
        return (0 until array.length()).map { decodeOne(array.getJSONObject(it)) }
    }

    fun encodeArtists(artists: List<SourceArtist>): String = JSONArray().apply {
        artists.forEach { artist ->
            put(JSONObject().apply {
                artist.id?.let { put("id", it) }
                put("name", artist.name)
            })
        }
    }.toString()

    fun decodeArtists(raw: String?): List<SourceArtist> {
        if (raw.isNullOrBlank()) return emptyList()
        // Any parse failure gives an empty list instead of throwing; for example,
        // [{"name":"A"},{"id":"7","name":" "}] gives one artist named A with a null id.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                val name = item.optString("name").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                SourceArtist(id = item.optString("id").takeIf { it.isNotBlank() }, name = name)
            }
        }.getOrDefault(emptyList())
    }

    private fun encodeOne(item: PlayableItem): JSONObject = JSONObject().apply {
        put("mediaKey", item.mediaKey)
        put("source", item.source.key)
        put("sourceId", item.sourceId)
        put("uri", item.uri)
        put("title", item.title)
        put("artist", item.artist)
        put("album", item.album)
        put("albumArtist", item.albumArtist)
        put("genre", item.genre)
        put("durationMs", item.durationMs)
        put("format", item.format)
        put("trackNumber", item.trackNumber)
        put("discNumber", item.discNumber)
        item.sourceArtistId?.let { put("sourceArtistId", it) }
        item.sourceAlbumId?.let { put("sourceAlbumId", it) }
        // Reuses encodeArtists and parses its output again, so nested artists have the same layout
        // that decodeArtists and decodeOne read.
        if (item.sourceArtists.isNotEmpty()) put("sourceArtists", JSONArray(encodeArtists(item.sourceArtists)))
        item.artworkUri?.let { put("artworkUri", it) }
        item.lyrics?.let { put("lyrics", it) }
        // TrackJson works on lists, so the track is wrapped in a one-element list and the first
        // encoded object is taken out; decodeOne does the reverse.
        item.localTrack?.let { put("localTrack", JSONArray(TrackJson.encode(listOf(it))).getJSONObject(0)) }
    }

    private fun decodeOne(json: JSONObject): PlayableItem {
        // Null when the key is absent or TrackJson yields no track.
        val local = json.optJSONObject("localTrack")?.let { TrackJson.decode(JSONArray().put(it).toString()).firstOrNull() }
        // Missing string fields become empty strings and missing numbers become 0, so a stored
        // blank optional value reads back the same as an absent one.
        return PlayableItem(
            mediaKey = json.optString("mediaKey"),
            source = MediaSource.fromKey(json.optString("source")),
            sourceId = json.optString("sourceId"),
            uri = json.optString("uri"),
            title = json.optString("title"),
            artist = json.optString("artist"),
            album = json.optString("album"),
            albumArtist = json.optString("albumArtist"),
            genre = json.optString("genre"),
            durationMs = json.optLong("durationMs"),
            artworkUri = json.optString("artworkUri").takeIf { it.isNotBlank() },
            lyrics = json.optString("lyrics").takeIf { it.isNotBlank() },
            format = json.optString("format"),
            trackNumber = json.optInt("trackNumber"),
            discNumber = json.optInt("discNumber"),
            sourceArtistId = json.optString("sourceArtistId").takeIf { it.isNotBlank() },
            sourceAlbumId = json.optString("sourceAlbumId").takeIf { it.isNotBlank() },
            sourceArtists = json.optJSONArray("sourceArtists")?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    val item = array.optJSONObject(index) ?: return@mapNotNull null
                    // Entries that are not objects or have a blank name are dropped, and a blank
                    // id becomes null, as in decodeArtists.
                    val name = item.optString("name").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    SourceArtist(id = item.optString("id").takeIf { it.isNotBlank() }, name = name)
                }
            }.orEmpty(),
            localTrack = local,
        )
    }
}
