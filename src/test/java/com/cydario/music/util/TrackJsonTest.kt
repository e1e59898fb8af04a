/*
 * Checks that TrackJson.encode and decode round-trip a list of Track values. The list keeps its
 * order and its null fields, an empty array decodes to an empty list, and a missing required field
 * throws JSONException.
 */
package com.cydario.music.util

import com.cydario.music.data.model.Track
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackJsonTest {
    /**
     * Sets every field to a non-default value, so a field lost in encoding or decoding makes the
     * equality check fail.
     */
    private fun track(id: Long, gain: Double?, lyrics: String?) = Track(
        id = id, uri = "content://media/external/audio/media/$id", title = "T$id", artist = "A",
        album = "Al", albumArtist = "AA", genre = "Pop", year = 2020, trackNo = 3, discNo = 1,
        albumId = 9, durationMs = 180_000, bitrate = 320, sampleRate = 44100, format = "mp3",
        filePath = "/music/t$id.mp3", folderPath = "/music", folderName = "music", size = 1234,
        dateAdded = 1, dateModified = 2, lastPlayed = 3, playCount = 4, rating = 5, favorite = true,
        replayGainTrack = gain, replayGainAlbum = null, lyrics = lyrics, hasEmbeddedArt = true,
        artworkUri = null
    )

    @Test
    fun roundTripKeepsOrderAndNulls() {
        // The ids run 2 then 1, so sorting by id would fail. The second track holds null gain and
        // null lyrics, and the first holds a value for each.
        val tracks = listOf(track(2, -6.5, "[00:01]x"), track(1, null, null))
        assertEquals(tracks, TrackJson.decode(TrackJson.encode(tracks)))
        assertEquals(emptyList<Track>(), TrackJson.decode("[]"))
    }

    @Test(expected = JSONException::class)
    fun missingRequiredFieldThrows() {
        // Only id, uri and title are given, so decode is expected to throw rather than fill the
        // other fields with defaults.
        TrackJson.decode("""[{"id":1,"uri":"u","title":"t"}]""")
    }
}
