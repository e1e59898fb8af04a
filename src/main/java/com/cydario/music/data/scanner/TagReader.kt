/*
 * Reads tags from audio files with jaudiotagger (BPM, full metadata with artwork, and lyrics) and
 * writes edited fields back. Each reader parses the file at the track's path when it is a readable
 * file. Otherwise it copies the track's content URI into a cache file named from the track id and
 * tagTempExt, parses that copy, and deletes it in finally. Writing always goes through a cache
 * copy, which is edited, saved, streamed back over the URI and then reflected in MediaStore.
 * Readers turn any exception into null or an empty DeepTags; writeTags lets exceptions reach the
 * caller.
 */
package com.cydario.music.data.scanner

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.cydario.music.data.model.Track
import com.cydario.music.util.TextCleaner
import java.io.File
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag
import org.jaudiotagger.tag.id3.AbstractID3v2Frame
import org.jaudiotagger.tag.id3.AbstractID3v2Tag
import org.jaudiotagger.tag.id3.framebody.FrameBodyTXXX
import org.jaudiotagger.tag.wav.WavTag

/**
 * Чтение и запись тегов аудиофайлов: основные поля, ReplayGain, BPM,
 * обложка и встроенные тексты.
 */
object TagReader {

    /**
     * Returns the BPM field only when it parses as a number between 20 and 400. For example,
     * "128,5" becomes "128.5" and then 128.5, while "10" or "abc" gives null.
     */
    fun readBpm(context: Context, track: Track): Float? {
        val original = File(track.filePath)
        val useOriginal = original.isFile && original.canRead()
        val file = if (useOriginal) original else {
            context.cacheDir.resolve("tagtmp/${track.id}.${tagTempExt(track)}")
        }
        return try {
            if (!useOriginal) {
                file.parentFile?.mkdirs()
                context.contentResolver.openInputStream(Uri.parse(track.uri))?.use { input ->
                    file.outputStream().use { output -> input.copyTo(output) }
                }
            }
            // With no tag the result is null, and finally still removes any cache copy.
            val tag = AudioFileIO.read(file).tag ?: return null
            tag.getFirst("BPM")
                ?.trim()
                ?.replace(',', '.')
                ?.toFloatOrNull()
                ?.takeIf { it in 20f..400f }
        } catch (_: Exception) {
            null
        } finally {
            // Only the cache copy is deleted; the original file is never touched.
            if (!useOriginal) file.delete()
        }
    }

    /**
     * Any failure in copying, parsing or artwork extraction yields DeepTags() with its default
     * values.
     */
    fun readDeep(context: Context, track: Track): DeepTags {
        val filePath = track.filePath
        val original = File(filePath)
        val useOriginal = original.isFile && original.canRead()
        val file = if (useOriginal) original else {
            context.cacheDir.resolve("tagtmp/${track.id}.${tagTempExt(track)}")
        }
        return try {
            if (!useOriginal) {
                file.parentFile?.mkdirs()
                context.contentResolver.openInputStream(Uri.parse(track.uri))?.use { input ->
                    file.outputStream().use { output -> input.copyTo(output) }
                }
            }
            val af = AudioFileIO.read(file)
            // Для WAV с ID3-чанком берём ID3 как основной источник.
            val containerTag = af.tag ?: return DeepTags()
            // If a WAV reports an ID3 chunk but iD3Tag is null, the container tag is used instead.
            val tag = if (containerTag is WavTag && containerTag.isExistingId3Tag()) containerTag.iD3Tag ?: containerTag else containerTag

            val art = extractArtwork(context, tag, track.id)

            // The year keeps the first four characters, so "2019-05-03" gives 2019. The track
            // number keeps the part before '/', so "3/12" gives 3. Non-numeric text gives null.
            DeepTags(
                title = cleaned(tag, FieldKey.TITLE),
                artist = cleanedAll(tag, FieldKey.ARTIST),
                album = cleaned(tag, FieldKey.ALBUM),
                albumArtist = cleaned(tag, FieldKey.ALBUM_ARTIST),
                genre = cleanedAll(tag, FieldKey.GENRE),
                year = tag.getFirst(FieldKey.YEAR).take(4).toIntOrNull(),
                trackNo = tag.getFirst(FieldKey.TRACK).substringBefore('/').trim().toIntOrNull(),
                replayGainTrack = replayGain(tag, "REPLAYGAIN_TRACK_GAIN"),
                replayGainAlbum = replayGain(tag, "REPLAYGAIN_ALBUM_GAIN"),
                lyrics = TextCleaner.cleanMultiline(firstLyrics(tag)),
                artworkUri = art
            )
        } catch (_: Exception) {
            DeepTags()
        } finally {
            if (!useOriginal) file.delete()
        }
    }

    /** A gain such as "-6.50 dB", from a Vorbis field or, in ID3, the TXXX frame of that description. */
    private fun replayGain(tag: Tag, name: String): Double? {
        // Only ID3v2 tags are searched for TXXX frames whose description matches the name,
        // ignoring case. Other tag types fall back to getFirst(name).
        val txxx = (tag as? AbstractID3v2Tag)?.getFields("TXXX").orEmpty()
            .mapNotNull { ((it as? AbstractID3v2Frame)?.body as? FrameBodyTXXX)?.takeIf { b -> b.description.equals(name, true) }?.text }
        val raw = txxx.firstOrNull() ?: tag.getFirst(name)
        // "-6.50 dB" becomes "-6.50" and then -6.5. A blank or non-numeric value gives null.
        return raw.replace("dB", "", ignoreCase = true).trim().toDoubleOrNull()
    }

    /**
     * Text that is blank after TextCleaner.clean is returned as null, so empty fields read as
     * missing.
     */
    private fun cleaned(tag: Tag, key: FieldKey): String? {
        val value = TextCleaner.clean(tag.getFirst(key))
        return value.ifBlank { null }
    }

    /**
     * getAll is wrapped because it can throw for some tag types; an exception then counts as no
     * values. Duplicates are compared ignoring case and the first spelling is kept, so "Rock",
     * "rock", "Pop" gives "Rock; Pop". With no values it falls back to cleaned.
     */
    private fun cleanedAll(tag: Tag, key: FieldKey): String? {
        val all = runCatching { tag.getAll(key) }
            .getOrDefault(emptyList())
            .map { TextCleaner.clean(it) }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase() }
        return if (all.isNotEmpty()) all.joinToString("; ") else cleaned(tag, key)
    }

    /**
     * The image goes to one file per track id under filesDir/art, and each call overwrites it. A
     * write failure gives null rather than an exception.
     */
    private fun extractArtwork(context: Context, tag: Tag, id: Long): String? {
        val artwork = tag.firstArtwork ?: return null
        val dir = File(context.filesDir, "art").apply { mkdirs() }
        val img = File(dir, "art_$id.jpg")
        return try {
            img.writeBytes(artwork.binaryData)
            Uri.fromFile(img).toString()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Первое непустое из известных полей текста; иначе — любое текстовое поле с "lyric" в id.
     */
    private fun firstLyrics(tag: Tag): String? {
        // The list order sets the priority: the first field that is not blank wins, and the
        // remaining fields are ignored.
        val known = listOf(
            tag.getFirst(FieldKey.LYRICS),
            tag.getFirst("UNSYNCEDLYRICS"),
            tag.getFirst("USLT"),
            tag.getFirst("SYNCEDLYRICS"),
            tag.getFirst("SYLT"),
            tag.getFirst("LYRIC"),
            tag.getFirst("©lyr"),
            tag.getFirst("----:com.apple.iTunes:LYRICS")
        ).firstOrNull { it.isNotBlank() }
        if (known != null) {
            // If cleaning leaves nothing, the generic field scan below still runs.
            TextCleaner.cleanMultiline(known)?.let { return it }
        }
        return lyricsFromAnyTextField(tag)
    }

    /**
     * Scans every non-binary field whose id contains "lyric" or equals uslt, sylt or ©lyr,
     * ignoring case, and returns the first usable body.
     */
    private fun lyricsFromAnyTextField(tag: Tag): String? {
        for (field in tag.fields) {
            if (field.isBinary) continue
            val id = field.id.lowercase()
            if (!id.contains("lyric") && id != "uslt" && id != "sylt" && id != "©lyr") continue
            val raw = field.toString()
            // Keeps the text after the first colon, or the whole string when there is none. The
            // body must be longer than two characters, so very short values are skipped.
            val body = raw.substringAfter(":", raw).trim()
            if (body.isNotBlank() && body.length > 2) {
                return TextCleaner.cleanMultiline(body)
            }
        }
        return null
    }

    /**
     * The cache copy has a "lyrics_" prefix, so it gets a different name from the copy that
     * readBpm or readDeep makes for the same track.
     */
    fun readLyrics(context: Context, track: Track): String? {
        val original = File(track.filePath)
        val useOriginal = original.isFile && original.canRead()
        val file = if (useOriginal) original else {
            context.cacheDir.resolve("tagtmp/lyrics_${track.id}.${tagTempExt(track)}")
        }
        return try {
            if (!useOriginal) {
                file.parentFile?.mkdirs()
                // When the stream cannot be opened the method returns null before parsing, and
                // finally still deletes the path.
                context.contentResolver.openInputStream(Uri.parse(track.uri))?.use { input ->
                    file.outputStream().use { output -> input.copyTo(output) }
                } ?: return null
            }
            val containerTag = AudioFileIO.read(file).tag ?: return null
            val tag = if (containerTag is WavTag && containerTag.isExistingId3Tag()) containerTag.iD3Tag ?: containerTag else containerTag
            // A result that is blank after cleaning becomes null, so callers only ever get real
            // text or null.
            TextCleaner.cleanMultiline(firstLyrics(tag))?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        } finally {
            if (!useOriginal) file.delete()
        }
    }

    /**
     * Only non-null fields in edits are set; null fields keep their current values in the file.
     * Exceptions are not caught here and reach the caller.
     */
    fun writeTags(context: Context, track: Track, edits: TagEdits) {
        val file = context.cacheDir.resolve("tagtmp/${track.id}.${tagTempExt(track)}")
        try {
            file.parentFile?.mkdirs()
            context.contentResolver.openInputStream(Uri.parse(track.uri))?.use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            }
            val af = AudioFileIO.read(file)
            val tag = af.tag ?: return
            edits.title?.let { tag.setField(FieldKey.TITLE, it) }
            edits.artist?.let { tag.setField(FieldKey.ARTIST, it) }
            edits.album?.let { tag.setField(FieldKey.ALBUM, it) }
            edits.albumArtist?.let { tag.setField(FieldKey.ALBUM_ARTIST, it) }
            edits.genre?.let { tag.setField(FieldKey.GENRE, it) }
            edits.year?.let { tag.setField(FieldKey.YEAR, it.toString()) }
            edits.trackNo?.let { tag.setField(FieldKey.TRACK, it.toString()) }
            // This saves the edits into the cache copy, which is what gets streamed back over the
            // original below.
            AudioFileIO.write(af)
            // The tags were written to the cache copy; it replaces the original's content.
            context.contentResolver.openOutputStream(Uri.parse(track.uri), "wt")?.use { out -> file.inputStream().use { it.copyTo(out) } }
            // Обновляем запись в MediaStore: only the edited columns, so null leaves the rest unchanged.
            val values = ContentValues().apply {
                edits.title?.let { put(android.provider.MediaStore.Audio.Media.TITLE, it) }
                edits.artist?.let { put(android.provider.MediaStore.Audio.Media.ARTIST, it) }
                edits.album?.let { put(android.provider.MediaStore.Audio.Media.ALBUM, it) }
            }
            // MediaStore is updated only when title, artist or album was edited. Album artist,
            // genre, year and track number change only in the file.
            if (values.size() > 0) context.contentResolver.update(Uri.parse(track.uri), values, null, null)
        } finally {
            // The cache copy is removed on both success and failure.
            file.delete()
        }
    }

    /** Определяет формат по расширению пути. */
    fun detectFormat(path: String): String {
        // A path without a dot gives an empty extension and so returns "". Case is ignored, so
        // "song.OPUS" gives "OGG"; unknown extensions come back upper-cased.
        val ext = path.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "flac" -> "FLAC"
            "mp3" -> "MP3"
            "m4a", "mp4" -> "M4A"
            "aac" -> "AAC"
            "wav" -> "WAV"
            "aiff", "aif" -> "AIFF"
            "wma" -> "WMA"
            "ogg", "opus" -> "OGG"
            "webm" -> "WEBM"
            "mka" -> "MKA"
            "mpc" -> "MPC"
            "ape" -> "APE"
            "tta" -> "TTA"
            "wv" -> "WV"
            "dsf", "dff" -> "DSD"
            else -> ext.uppercase()
        }
    }

    /** Расширение для копии в cache: из пути, иначе из URI, иначе "tmp". */
    private fun tagTempExt(track: Track): String {
        // When the path has no extension, the URI is used without its query. For example,
        // "…/a.flac?x=1" gives "flac"; if both are empty the result is "tmp".
        val fromPath = track.filePath.substringAfterLast('.', "")
        val fromUri = if (fromPath.isBlank()) {
            track.uri.substringBefore('?').substringAfterLast('.', "")
        } else {
            fromPath
        }
        return fromUri.lowercase().ifBlank { "tmp" }
    }
}
