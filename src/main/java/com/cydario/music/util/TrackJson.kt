/*
 * Converts Track lists to and from a JSON array string that holds one object per track. encode and
 * decode stay symmetric only through the key names shared by encodeOne and decodeOne, so renaming
 * a key in one means changing the other as well. Nullable fields are written only when set and
 * read back as null when absent.
 */
package com.cydario.music.util

import com.cydario.music.data.model.Track
import org.json.JSONArray
import org.json.JSONObject

/** Local JSON codec for [Track] lists (no reflection-based serialization). */
object TrackJson {
    fun encode(tracks: List<Track>): String {
        val arr = JSONArray()
        for (t in tracks) arr.put(encodeOne(t))
        return arr.toString()
    }

    fun decode(json: String): List<Track> {
        // Malformed JSON, a non-object element or a missing required key makes org.json throw, so
        // no partial list is returned.
        val arr = JSONArray(json)
        return (0 until arr.length()).map { decodeOne(arr.getJSONObject(it)) }
    }

    private fun encodeOne(t: Track): JSONObject = JSONObject().apply {
        // decodeOne reads id, uri, title, artist, album, albumArtist and genre with throwing
        // getters, so these keys must always be written.
        put("id", t.id)
        put("uri", t.uri)
        put("title", t.title)
        put("artist", t.artist)
        put("album", t.album)
        put("albumArtist", t.albumArtist)
        put("genre", t.genre)
        put("year", t.year)
        put("trackNo", t.trackNo)
        put("discNo", t.discNo)
        put("albumId", t.albumId)
        put("durationMs", t.durationMs)
        put("bitrate", t.bitrate)
        put("sampleRate", t.sampleRate)
        put("format", t.format)
        put("filePath", t.filePath)
        put("folderPath", t.folderPath)
        put("folderName", t.folderName)
        put("size", t.size)
        put("dateAdded", t.dateAdded)
        put("dateModified", t.dateModified)
        put("lastPlayed", t.lastPlayed)
        put("playCount", t.playCount)
        put("rating", t.rating)
        put("favorite", t.favorite)
        // Null values are skipped, leaving the key absent, and decodeOne maps an absent key back
        // to null through has().
        putOpt("rgT", t.replayGainTrack)
        putOpt("rgA", t.replayGainAlbum)
        putOpt("lyrics", t.lyrics)
        put("hasArt", t.hasEmbeddedArt)
        putOpt("art", t.artworkUri)
    }

    private fun decodeOne(o: JSONObject): Track = Track(
        id = o.getLong("id"),
        uri = o.getString("uri"),
        title = o.getString("title"),
        artist = o.getString("artist"),
        album = o.getString("album"),
        albumArtist = o.getString("albumArtist"),
        genre = o.getString("genre"),
        year = o.optInt("year"),
        trackNo = o.optInt("trackNo"),
        discNo = o.optInt("discNo"),
        albumId = o.optLong("albumId"),
        durationMs = o.optLong("durationMs"),
        bitrate = o.optInt("bitrate"),
        sampleRate = o.optInt("sampleRate"),
        format = o.optString("format"),
        filePath = o.optString("filePath"),
        folderPath = o.optString("folderPath"),
        folderName = o.optString("folderName"),
        size = o.optLong("size"),
        dateAdded = o.optLong("dateAdded"),
        dateModified = o.optLong("dateModified"),
        lastPlayed = o.optLong("lastPlayed"),
        playCount = o.optInt("playCount"),
        rating = o.optInt("rating"),
        favorite = o.optBoolean("favorite"),
        replayGainTrack = if (o.has("rgT")) o.getDouble("rgT") else null,
        replayGainAlbum = if (o.has("rgA")) o.getDouble("rgA") else null,
        lyrics = if (o.has("lyrics")) o.getString("lyrics") else null,
        hasEmbeddedArt = o.optBoolean("hasArt"),
        artworkUri = if (o.has("art")) o.getString("art") else null
    )

    private fun JSONObject.putOpt(key: String, value: Any?) {
        if (value != null) put(key, value)
    }
}
