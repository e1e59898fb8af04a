/*
 * Downloads an online track into an app cache file, tags it, and copies it into a user-chosen
 * document tree, returning the saved name or a failure inside a Result. The playback grant is
 * resolved first, then the audio and optional cover are fetched to temporary files, and the audio
 * is rewritten in place by one of three tag writers chosen from the grant's MIME type. Every
 * writer re-reads the file and checks the tags before the tagged file is copied to a new document.
 * Once copied, the document gets media-store metadata and a scan request, and is recorded in the
 * download registry. Any exception deletes the partial document and all temporary files before it
 * propagates.
 */
package com.cydario.music.data.online

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.images.ArtworkFactory

/** 通过 SAF 把歌曲写入用户选择的文件夹，并嵌入标题、艺人、专辑和封面。 */
suspend fun downloadOnlineSong(
    context: Context,
    repository: NeteaseRepository,
    songId: String,
    title: String,
    artist: String,
    album: String,
    artworkUrl: String?,
    quality: OnlineAudioQuality,
    targetTree: Uri,
): Result<String> = withContext(Dispatchers.IO) {
    // Exceptions thrown anywhere below, including the cleanup rethrow, become a failed Result
    // instead of escaping the coroutine.
    runCatching {
        // These three are assigned as soon as each resource exists, so the catch block deletes
        // exactly what was created before the failure.
        var temporaryAudio: File? = null
        var temporaryArtwork: File? = null
        var destination: DocumentFile? = null
        try {
            // A failed resolution aborts immediately, before any file or document is created.
            val grant = repository.resolvePlayback(songId, quality).let {
                when (it) {
                    is OnlineResult.Success -> it.value
                    is OnlineResult.Failure -> error("无法获取下载地址，请检查会员权限或歌曲版权")
                }
            }
            // Any grant MIME type outside the three listed ones is saved as audio/mpeg, and the
            // extension chosen here later selects the tag writer.
            val (mimeType, extension) = when (grant.mimeType) {
                "audio/mp4" -> "audio/mp4" to ""
                "audio/ogg" -> "audio/ogg" to "ogg"
                "audio/flac" -> "audio/flac" to FLAC_EXTENSION
                else -> "audio/mpeg" to ""
            }
            // A blank title falls back to the song id, and a blank artist is dropped, so "Song"
            // with no artist yields just "Song" plus the extension; the name is cut to 120
            // characters before the extension is appended.
            val displayName = listOf(title.toSafeFilePart().ifBlank { songId }, artist.toSafeFilePart())
                .filter { it.isNotBlank() }
                .joinToString(" - ")
                .take(120) + ".$extension"
            // The tree is checked before any download starts, so an unwritable folder costs no
            // network traffic.
            val directory = DocumentFile.fromTreeUri(context, targetTree)
                ?.takeIf { it.isDirectory && it.canWrite() }
                ?: error("所选文件夹不可写")
            // The temporary audio lives in the cache directory, and the format-specific writers
            // create their own scratch files beside it.
            val temporaryFile = File.createTempFile("netease-$songId-", ".$extension", context.cacheDir)
                .also { temporaryAudio = it }
            // A non-2xx response or an I/O error here throws and triggers the cleanup below.
            grant.url.downloadToFile(grant.requestHeaders, temporaryFile)
            // A blank or null artwork URL skips cover handling entirely.
            artworkUrl?.takeIf { it.isNotBlank() }?.let { url ->
                val artworkFile = File.createTempFile("netease-cover-$songId-", ".jpg", context.cacheDir)
                    .also { temporaryArtwork = it }
                // Any failure of both cover attempts is absorbed here, leaving temporaryArtwork
                // null so the check below can detect it.
                runCatching {
                    val headers = mapOf(
                        "User-Agent" to "Mozilla/5.0 (Android) CydarioMusic/0.1.1",
                        "Referer" to "https://music.163.com/",
                    )
                    // Try the resized cover first and fall back to the original address.
                    runCatching { url.withArtworkSize(800).downloadToFile(headers, artworkFile) }
                        .onFailure { url.downloadToFile(headers, artworkFile) }
                }.getOrElse { artworkFile.delete(); temporaryArtwork = null }
            }
            // A cover was requested but could not be fetched, so the whole download is abandoned
            // rather than saving an untagged file.
            if (!artworkUrl.isNullOrBlank() && temporaryArtwork == null) {
                error("歌曲封面下载失败，未生成不完整的音乐文件")
            }
            // Each writer throws if its own verification fails, and that failure is rethrown with
            // the original as its cause.
            runCatching {
                when (extension) {
                    "" -> temporaryFile.writeMp3MetadataWithoutAudioDecode(title, artist, album, temporaryArtwork)
                    FLAC_EXTENSION -> temporaryFile.writeFlacMetadataWithoutAudioDecode(title, artist, album, temporaryArtwork)
                    else -> temporaryFile.writeAudioTags(title, artist, album, temporaryArtwork)
                }
            }.onFailure {
                Log.w("OnlineSongDownloader", "Audio downloaded but metadata embedding failed", it)
                throw IllegalStateException("无法把艺人、专辑和封面写入音乐文件", it)
            }
            // The document is created only after tagging succeeds, and it is remembered at once so
            // a failed copy deletes it.
            val outputFile = directory.createFile(mimeType, displayName) ?: error("无法在所选文件夹创建文件")
            destination = outputFile
            (context.contentResolver.openOutputStream(outputFile.uri, "") ?: error("无法写入目标文件"))
                .use { output -> temporaryFile.inputStream().use { input -> input.copyTo(output, DOWNLOAD_BUFFER_SIZE) } }
            // Metadata publication swallows its own errors, so it cannot fail the download.
            publishDownloadedMetadata(context, outputFile.uri, mimeType, title, artist, album)
            val storagePath = outputFile.uri.toPrimaryStoragePath()
            // The provider may adjust the requested name, so the name it actually assigned is
            // preferred.
            val savedName = outputFile.name ?: displayName
            // The recorded size is that of the tagged temporary file, which is the exact byte
            // count copied to the document.
            DownloadedMetadataRegistry.record(
                context,
                storagePath,
                savedName,
                temporaryFile.length(),
                title,
                artist,
                album,
                temporaryArtwork,
                songId,
                outputFile.uri.toString(),
            )
            // On success only the temporary files are removed and the destination document is
            // kept.
            temporaryFile.delete()
            temporaryArtwork?.delete()
            savedName
        } catch (error: Throwable) {
            // The partial document goes first, then the temporaries, and the original error is
            // rethrown unchanged.
            destination?.delete()
            temporaryAudio?.delete()
            temporaryArtwork?.delete()
            throw error
        }
    }
}

/** 原生解析 FLAC 元数据块，并替换 Vorbis 注释与图片块。 */
@Suppress("MagicNumber")
private fun File.writeFlacMetadataWithoutAudioDecode(
    title: String,
    artist: String,
    album: String,
    artworkFile: File?,
) {
    // The FLAC metadata is rebuilt in memory while the audio frames are copied byte for byte, so
    // the audio is never decoded.
    val blocks = mutableListOf<FlacMetadataBlock>()
    // Starts at 4 to cover the stream marker, and each metadata block adds its 4-byte header plus
    // its length.
    var audioStart = 4L
    DataInputStream(inputStream().buffered()).use { input ->
        val header = ByteArray(4).also(input::readFully)
        require(header.contentEquals("".toByteArray(Charsets.US_ASCII))) { "" }
        var lastBlock = false
        while (!lastBlock) {
            // The high bit flags the last metadata block, the low seven bits give the type, and
            // three big-endian bytes give the length; for example 0x84 0x00 0x01 0x10 means the
            // last block, type 4, length 272.
            val firstByte = input.readUnsignedByte()
            lastBlock = firstByte and 0x80 != 0
            val type = firstByte and 0x7F
            val length = (input.readUnsignedByte() shl 16) or (input.readUnsignedByte() shl 8) or input.readUnsignedByte()
            blocks += FlacMetadataBlock(type, ByteArray(length).also(input::readFully))
            audioStart += 4L + length
        }
    }
    // STREAMINFO must come first, so a file that does not start with it is rejected before
    // anything is written.
    require(blocks.firstOrNull()?.type == FLAC_STREAMINFO_BLOCK) { "FLAC 缺少 STREAMINFO" }
    // Padding and old comment blocks are always dropped, but existing pictures are dropped only
    // when a new cover is supplied.
    val keptBlocks = blocks.filter {
        it.type != FLAC_PADDING_BLOCK &&
            it.type != FLAC_VORBIS_COMMENT_BLOCK &&
            (artworkFile == null || it.type != FLAC_PICTURE_BLOCK)
    }.toMutableList()
    ByteArrayOutputStream().apply {
        // The Vorbis comment block uses little-endian lengths: a length-prefixed vendor string,
        // then a count, then length-prefixed KEY=value entries.
        val vendor = "CydarioMusic 0.1.5".toByteArray(Charsets.UTF_8)
        writeLeInt(vendor.size)
        write(vendor)
        // Entries whose value is blank are left out, so the count written next matches the entries
        // that follow.
        val comments = listOf(
            "TITLE=$title",
            "ARTIST=$artist",
            "ALBUM=$album",
            "ALBUMARTIST=$artist",
        ).filter { it.substringAfter('=').isNotBlank() }
        writeLeInt(comments.size)
        comments.forEach { value ->
            val bytes = value.toByteArray(Charsets.UTF_8)
            writeLeInt(bytes.size)
            write(bytes)
        }
    }.toByteArray().let { keptBlocks += FlacMetadataBlock(FLAC_VORBIS_COMMENT_BLOCK, it) }
    artworkFile?.takeIf { it.isFile && it.length() > 0L }?.let { artwork ->
        val bytes = artwork.readBytes()
        // The image type is read from its first bytes: 0x89 0x50 means PNG, a RIFF prefix gets its
        // own value, and anything else is labelled JPEG.
        val mimeBytes = (
            if (bytes.size >= 8 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte()) {
                "image/png"
            } else if (bytes.size >= 12 && bytes.copyOfRange(0, 4).decodeToString() == "RIFF") {
                ""
            } else {
                "image/jpeg"
            }
            ).toByteArray(Charsets.US_ASCII)
        keptBlocks += FlacMetadataBlock(
            FLAC_PICTURE_BLOCK,
            ByteArrayOutputStream().apply {
                // Picture block fields are big-endian: picture type, MIME length and MIME, then
                // five zero words for description length, width, height, colour depth and colour
                // count, then the data length and the data.
                DataOutputStream(this).use { picture ->
                    picture.writeInt(FRONT_COVER_PICTURE_TYPE)
                    picture.writeInt(mimeBytes.size)
                    picture.write(mimeBytes)
                    picture.writeInt(0)
                    picture.writeInt(0)
                    picture.writeInt(0)
                    picture.writeInt(0)
                    picture.writeInt(0)
                    picture.writeInt(bytes.size)
                    picture.write(bytes)
                }
            }.toByteArray(),
        )
    }
    // The scratch file sits in the same directory as the audio and is copied back over it only
    // after it has been fully written.
    val output = File.createTempFile("cydario-flac-", ".flac", parentFile)
    try {
        output.outputStream().buffered().use { stream ->
            stream.write("".toByteArray(Charsets.US_ASCII))
            keptBlocks.forEachIndexed { index, block ->
                require(block.bytes.size <= 0xFFFFFF) { "FLAC 元数据块过大" }
                // The last-block flag is set on the final kept block only, because a new Vorbis
                // comment block is always appended.
                stream.write(block.type or if (index == keptBlocks.lastIndex) 0x80 else 0)
                // The 24-bit big-endian length field is why blocks over 0xFFFFFF (16,777,215)
                // bytes are rejected above.
                stream.write((block.bytes.size ushr 16) and 0xFF)
                stream.write((block.bytes.size ushr 8) and 0xFF)
                stream.write(block.bytes.size and 0xFF)
                stream.write(block.bytes)
            }
            // The original metadata is skipped using the offset counted while parsing, and
            // everything after it is copied unchanged.
            inputStream().use { it.skipFully(audioStart); it.copyTo(stream, DOWNLOAD_BUFFER_SIZE) }
        }
        output.copyTo(this, overwrite = true)
    } catch (error: Throwable) {
        output.delete(); throw error
    }
    output.delete()
    // The rewritten file is read back with jaudiotagger, so an unreadable result throws and is
    // reported as a metadata failure.
    verifyWrittenTags(title, artist, album, artworkFile != null)
}

/**
 * Writes the low byte first; for example 300 becomes 0x2C 0x01 0x00 0x00.
 */
@Suppress("MagicNumber")
private fun ByteArrayOutputStream.writeLeInt(value: Int) {
    write(value and 0xFF)
    write((value ushr 8) and 0xFF)
    write((value ushr 16) and 0xFF)
    write((value ushr 24) and 0xFF)
}

/**
 * Sends the given headers, accepts only 2xx responses, and streams the body straight to the
 * destination file.
 */
private fun String.downloadToFile(requestHeaders: Map<String, String>, destination: File) {
    val connection = URL(this).openConnection() as HttpURLConnection
    // A stalled connection fails after 15 seconds, and a stalled read after 30 seconds.
    connection.connectTimeout = 15_000
    connection.readTimeout = 30_000
    connection.instanceFollowRedirects = true
    requestHeaders.forEach { (name, value) -> connection.setRequestProperty(name, value) }
    try {
        connection.connect()
        check(connection.responseCode in 200..299) { "下载服务器返回 ${connection.responseCode}" }
        destination.outputStream().use { output -> connection.inputStream.use { it.copyTo(output, DOWNLOAD_BUFFER_SIZE) } }
    } finally {
        // The connection is closed even when the status check or the copy throws.
        connection.disconnect()
    }
}

/**
 * Generic writer for formats handled by jaudiotagger: it sets non-blank fields on an existing or
 * newly created tag, then verifies them after saving.
 */
private fun File.writeAudioTags(title: String, artist: String, album: String, artworkFile: File?) {
    val audioFile = AudioFileIO.read(this)
    val tag = audioFile.tagAndConvertOrCreateAndSetDefault
    if (title.isNotBlank()) tag.setField(FieldKey.TITLE, title)
    if (artist.isNotBlank()) {
        tag.setField(FieldKey.ARTIST, artist)
        // Album artist is optional, so a failure here is ignored instead of failing the whole tag.
        runCatching { tag.setField(FieldKey.ALBUM_ARTIST, artist) }
    }
    if (album.isNotBlank()) tag.setField(FieldKey.ALBUM, album)
    artworkFile?.takeIf { it.isFile && it.length() > 0L }?.let { artworkFile ->
        if (tag.firstArtwork != null) runCatching { tag.deleteArtworkField() }
        ArtworkFactory.createArtworkFromFile(artworkFile).apply {
            pictureType = FRONT_COVER_PICTURE_TYPE
            description = "Cover"
        }.let(tag::setField)
    }
    AudioFileIO.write(audioFile)
    // Each field that was set must be non-blank on re-read, and a failing require throws
    // IllegalArgumentException, which the caller wraps.
    val writtenTag = checkNotNull(AudioFileIO.read(this).tag) { "写入后无法重新读取音频标签" }
    if (title.isNotBlank()) require(writtenTag.getFirst(FieldKey.TITLE).isNotBlank())
    if (artist.isNotBlank()) require(writtenTag.getFirst(FieldKey.ARTIST).isNotBlank())
    if (album.isNotBlank()) require(writtenTag.getFirst(FieldKey.ALBUM).isNotBlank())
    if (artworkFile != null) require(runCatching { writtenTag.firstArtwork?.binaryData?.isNotEmpty() == true }.getOrDefault(false))
}

/** 手工写入 ID3v2.3 标签，并替换文件中原有的 ID3v2 标签。 */
@Suppress("MagicNumber")
private fun File.writeMp3MetadataWithoutAudioDecode(title: String, artist: String, album: String, artworkFile: File?) {
    val body = ByteArrayOutputStream()
    // Frames are buffered first because the tag header's size field depends on the total frame
    // length.
    DataOutputStream(body).use { tag ->
        fun textFrame(id: String, value: String) {
            // Blank values produce no frame at all.
            if (value.isBlank()) return
            val text = value.toByteArray(Charsets.UTF_16LE)
            // UTF-16 encoding byte followed by a little-endian byte order mark.
            val payload = ByteArrayOutputStream().apply {
                // Encoding byte 1 selects UTF-16 with a byte order mark, and FF FE marks the
                // little-endian text that follows.
                write(1)
                write(0xFF)
                write(0xFE)
                write(text)
            }.toByteArray()
            tag.writeId3v23Frame(id, payload)
        }
        textFrame("", title)
        textFrame("", artist)
        textFrame("TALB", album)
        textFrame("", artist)
        artworkFile?.takeIf { it.isFile && it.length() > 0L }?.let { cover ->
            val bytes = cover.readBytes()
            val mime = if (bytes.size >= 8 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte()) {
                "image/png"
            } else if (bytes.size >= 12 &&
                bytes.copyOfRange(0, 4).decodeToString() == "RIFF" &&
                bytes.copyOfRange(8, 12).decodeToString() == ""
            ) {
                ""
            } else {
                "image/jpeg"
            }
            // Text encoding, MIME type, picture type, empty description and image data.
            val payload = ByteArrayOutputStream().apply {
                // Encoding 0 is Latin-1, the MIME string and the empty description each end with a
                // zero byte, and the picture type sits between them.
                write(0)
                write(mime.toByteArray(Charsets.ISO_8859_1))
                write(0)
                write(FRONT_COVER_PICTURE_TYPE)
                write(0)
                write(bytes)
            }.toByteArray()
            tag.writeId3v23Frame("APIC", payload)
        }
    }
    val tagBody = body.toByteArray()
    // Created beside the audio so that the copy back stays on the same storage.
    val output = File.createTempFile("cydario-id3-", "", parentFile)
    try {
        output.outputStream().use { stream ->
            stream.write(byteArrayOf())
            // The size field counts only the frame body, not the header itself.
            stream.write(tagBody.size.toSynchsafeBytes())
            stream.write(tagBody)
            inputStream().use { input ->
                input.skipFully(existingId3v2Size(this))
                input.copyTo(stream, DOWNLOAD_BUFFER_SIZE)
            }
        }
        output.copyTo(this, overwrite = true)
    } catch (error: Throwable) {
        output.delete(); throw error
    }
    output.delete()
    verifyWrittenTags(title, artist, album, artworkFile != null)
}

/**
 * An ID3v2.3 frame is a four-byte id, a plain 32-bit big-endian size, two zero flag bytes, then
 * the payload.
 */
private fun DataOutputStream.writeId3v23Frame(id: String, payload: ByteArray) {
    write(id.toByteArray(Charsets.ISO_8859_1))
    writeInt(payload.size)
    writeShort(0)
    write(payload)
}

private fun Int.toSynchsafeBytes(): ByteArray = byteArrayOf()

/** Size of an ID3v2 tag at the start of the file, including header and optional footer. */
@Suppress("MagicNumber")
private fun existingId3v2Size(file: File): Long {
    // Files too short to hold a 10-byte header have no tag to skip.
    if (file.length() < 10L) return 0L
    val header = ByteArray(10)
    FileInputStream(file).use { if (it.read(header) != header.size) return 0L }
    // Only a file beginning with the three-byte tag signature counts; anything else returns 0.
    if (header[0] == 73.toByte() && header[1] == 68.toByte() && header[2] == 51.toByte()) {
        // The size is synchsafe, seven bits per byte; for example 00 00 02 01 gives 2 shl 7 or 1,
        // which is 257.
        val size = ((header[6].toInt() and 0x7F) shl 21) or ((header[7].toInt() and 0x7F) shl 14) or
            ((header[8].toInt() and 0x7F) shl 7) or (header[9].toInt() and 0x7F)
        // Bit 0x10 of the flags byte marks a 10-byte footer; so 257 with no footer gives 267, and
        // the result is capped at the file length.
        val footer = if (header[5].toInt() and 0x10 != 0) 10 else 0
        return (size + 10 + footer).toLong().coerceAtMost(file.length())
    }
    return 0L
}

/**
 * skip may return zero before the end of the file, so a single byte is read to make progress, and
 * the loop stops early at end of stream.
 */
private fun FileInputStream.skipFully(byteCount: Long) {
    var remaining = byteCount
    while (remaining > 0L) {
        val skipped = skip(remaining)
        if (skipped <= 0L) {
            if (read() < 0) return
            remaining--
        } else {
            remaining -= skipped
        }
    }
}

/**
 * Shared by the hand-written FLAC and ID3 paths: each non-blank input must read back non-blank,
 * and expected artwork must have non-empty data.
 */
private fun File.verifyWrittenTags(title: String, artist: String, album: String, artworkExpected: Boolean) {
    val tag = checkNotNull(AudioFileIO.read(this).tag) { "写入后无法重新读取音频标签" }
    if (title.isNotBlank()) require(tag.getFirst(FieldKey.TITLE).isNotBlank())
    if (artist.isNotBlank()) require(tag.getFirst(FieldKey.ARTIST).isNotBlank())
    if (album.isNotBlank()) require(tag.getFirst(FieldKey.ALBUM).isNotBlank())
    if (artworkExpected) require(runCatching { tag.firstArtwork?.binaryData?.isNotEmpty() == true }.getOrDefault(false))
}

private const val FLAC_EXTENSION = "flac"
/**
 * Copy buffer size, 128 KiB (131,072 bytes), used by every stream copy in this file.
 */
private const val DOWNLOAD_BUFFER_SIZE = 128 * 1024
/** Front cover picture type. */
private const val FRONT_COVER_PICTURE_TYPE = 3
/**
 * Block type codes as they appear in the low seven bits of a FLAC metadata block header.
 */
private const val FLAC_STREAMINFO_BLOCK = 0
private const val FLAC_PADDING_BLOCK = 1
private const val FLAC_VORBIS_COMMENT_BLOCK = 4
private const val FLAC_PICTURE_BLOCK = 6

/** 更新所选文档的媒体信息，并在能解析出主存储路径时请求系统扫描该文件。 */
private suspend fun publishDownloadedMetadata(
    context: Context,
    uri: Uri,
    mimeType: String,
    title: String,
    artist: String,
    album: String,
) {
    // A provider that rejects these columns must not fail the download, so any error from update
    // is discarded.
    runCatching {
        context.contentResolver.update(
            uri,
            ContentValues().apply {
                put(MediaStore.Audio.AudioColumns.TITLE, title)
                put(MediaStore.Audio.AudioColumns.ARTIST, artist)
                put(MediaStore.Audio.AudioColumns.ALBUM, album)
                put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1)
            },
            null,
            null,
        )
    }
    // Only documents on primary storage map to a file path the scanner can use.
    val path = uri.toPrimaryStoragePath() ?: return
    // Waits up to 8 seconds for the scan callback, and on timeout simply returns without an error.
    withTimeoutOrNull(8_000L) {
        // The callback may arrive after the timeout has cancelled the wait, so resume is guarded
        // by isActive.
        suspendCancellableCoroutine<Unit> { continuation ->
            MediaScannerConnection.scanFile(context, arrayOf(path), arrayOf(mimeType)) { _, _ ->
                if (continuation.isActive) continuation.resume(Unit)
            }
        }
    }
}

/**
 * Any parsing error, or a volume other than primary, yields null and so skips the media scan.
 */
private fun Uri.toPrimaryStoragePath(): String? = runCatching {
    val documentId = DocumentsContract.getDocumentId(this)
    // The document id is split into at most two parts, the volume and the path relative to it.
    val split = documentId.split(*charArrayOf(), limit = 2)
    if (split.size != 2 || !split[0].equals("primary", ignoreCase = true)) null
    else File(Environment.getExternalStorageDirectory(), split[1]).absolutePath
}.getOrNull()

private fun String.withArtworkSize(size: Int): String {
    // A URL that already has a query string gets '&' instead of '?'.
    val separator = if (contains('?')) '&' else '?'
    return "$this${separator}param=$size" + "" + size
}

private fun String.toSafeFilePart(): String = trim().replace(Regex(""), "_").replace(Regex(""), " ").trim(*charArrayOf())
