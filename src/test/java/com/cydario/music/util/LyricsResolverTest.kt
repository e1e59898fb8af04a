/*
 * Checks that LyricsResolver.resolve finds a local track's lyrics in its audio tag and in a text
 * file in its folder. LrcParser then turns the result into two timed lines.
 */
package com.cydario.music.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.translation.OnlineLyricsProviderTest.Companion.track
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LyricsResolverTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Both tests write into this one folder, and each test's track names it as folderPath.
     */
    private val dir = File(context.filesDir, "Music").apply { mkdirs() }
    private val lrc = "[ti:Paper Moon]\n[00:12.00]Hold the paper moon up high\n[00:17.50]Every window wakes tonight"
    private val lines = listOf(LrcLine(12_000, "Hold the paper moon up high"), LrcLine(17_500, "Every window wakes tonight"))

    @Test
    fun embeddedLyricTagGivesTimedLines() = runBlocking {
        // A short silent PCM WAV with the lyrics in its tag.
        val file = File(dir, "tagged.wav")
        // The file is 44 header bytes plus 800 data bytes, 844 in all, so the RIFF size is 844 - 8
        // = 836. The header sets PCM, mono, 8000 Hz, 16000 bytes a second and 2-byte frames,
        // giving 400 samples of silence.
        file.writeBytes(ByteBuffer.allocate(844).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(836)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(800).array())
        // Creates the tag if there is none and writes the LRC into its lyrics field. Commit saves
        // it to the file before resolve reads it.
        AudioFileIO.read(file).apply { tagOrCreateAndSetDefault.setField(FieldKey.LYRICS, lrc); commit() }
        val track = track(21, "Paper Moon", "Aster Lane", "Night Trains", 214_000).copy(filePath = file.path, folderPath = dir.path)
        assertEquals(lines, LrcParser.parse(LyricsResolver.resolve(context, track, emptyList())))
    }

    @Test
    fun lyricsFileBesideTheTrackGivesTimedLines() = runBlocking {
        // The first commit leaves the sidecar extension beside "txt" blank, so a .txt file holds the LRC here.
        File(dir, "Paper Moon (Live).txt").writeText(lrc)
        // No file exists at this path, and its name does not match the sidecar's, so the test
        // expects the title to find "Paper Moon (Live).txt".
        val track = track(22, "Paper Moon", "Aster Lane", "Night Trains", 214_000).copy(filePath = "${dir.path}/01 - track.flac", folderPath = dir.path)
        assertEquals(lines, LrcParser.parse(LyricsResolver.resolve(context, track, emptyList())))
    }
}
