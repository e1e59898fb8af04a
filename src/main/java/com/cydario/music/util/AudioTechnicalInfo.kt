/*
 * Probes a track's bit depth, channel count and, on request, BPM on the IO dispatcher. Sources are
 * tried in order: MediaMetadataRetriever, then the first audio track's MediaFormat, then a raw
 * FLAC or WAV header read that runs only while bit depth is still null. The MediaFormat stage may
 * replace the retriever's bit depth. Failures in the first two stages are swallowed. BPM comes
 * from tags first, and BpmAnalyzer runs only when tags have none.
 */
package com.cydario.music.util

import android.content.Context
import android.media.AudioFormat
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.cydario.music.data.model.Track
import com.cydario.music.data.scanner.TagReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * All fields are null when nothing could be read, and bpmEstimated is true only when bpm came from
 * BpmAnalyzer.
 */
data class AudioTechnicalInfo(
    val bitDepth: Int? = null,
    val channelCount: Int? = null,
    val bpm: Float? = null,
    val bpmEstimated: Boolean = false
)

suspend fun probeAudioTechnicalInfo(
    context: Context,
    track: Track,
    estimateMissingBpm: Boolean = false
): AudioTechnicalInfo = withContext(Dispatchers.IO) {
    val uri = Uri.parse(track.uri)
    var bitDepth: Int? = null
    var channelCount: Int? = null

    runCatching {
        MediaMetadataRetriever().use { retriever ->
            retriever.setDataSource(context, uri)
            bitDepth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITS_PER_SAMPLE)
                ?.toIntOrNull()
                ?.takeIf { it in 1..64 }
        }
    }

    runCatching {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, null)
            for (index in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(index)
                if ((format.getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) {
                    // The elvis operator keeps the earlier channel count when this track lacks the
                    // key.
                    channelCount = format.intValue(MediaFormat.KEY_CHANNEL_COUNT) ?: channelCount
                    bitDepth = sequenceOf("bits-per-sample", "bit-depth", "pcm-bit-depth")
                        .mapNotNull { key -> format.intValue(key) }
                        .firstOrNull { it in 1..64 }
                        ?: format.intValue("pcm-encoding")?.pcmDepth()
                        ?: bitDepth
                    break
                }
            }
        } finally {
            extractor.release()
        }
    }

    bitDepth = bitDepth ?: parseLosslessHeader(context, uri, track)
    /**
     * With estimateMissingBpm false, neither tags nor the analyzer are consulted, so bpm is always
     * null.
     */
    val taggedBpm = track.takeIf { estimateMissingBpm }?.let { TagReader.readBpm(context, it) }
    val estimatedBpm = if (taggedBpm == null && estimateMissingBpm) BpmAnalyzer.estimate(context, track) else null
    AudioTechnicalInfo(
        bitDepth = bitDepth,
        channelCount = channelCount,
        bpm = taggedBpm ?: estimatedBpm,
        bpmEstimated = taggedBpm == null && estimatedBpm != null
    )
}

/**
 * Returns null for an absent key or when getInteger throws, for example when the value is stored
 * as another type.
 */
private fun MediaFormat.intValue(key: String): Int? {
    if (!containsKey(key)) return null
    return runCatching { getInteger(key) }.getOrNull()
}

private fun Int.pcmDepth(): Int? = when (this) {
    AudioFormat.ENCODING_PCM_8BIT -> 8
    AudioFormat.ENCODING_PCM_16BIT -> 16
    AudioFormat.ENCODING_PCM_24BIT_PACKED -> 24
    AudioFormat.ENCODING_PCM_32BIT, AudioFormat.ENCODING_PCM_FLOAT -> 32
    else -> null
}

private fun parseLosslessHeader(context: Context, uri: Uri, track: Track): Int? {
    // Falls back to the file extension when the format is blank, so "song.flac" gives "FLAC".
    val format = track.format.ifBlank { track.filePath.substringAfterLast('.', "") }.uppercase()
    if (format !in setOf("FLAC", "WAV", "WAVE", "AIFF", "AIF")) return null
    return runCatching {
        context.contentResolver.openInputStream(uri)?.buffered()?.use { input ->
            val header = ByteArray(64)
            val count = input.read(header)
            // Fewer than 36 bytes cannot contain the WAV bits field at offsets 34 and 35.
            if (count < 36) return@use null
            // AIFF and AIF pass the check above but reach the else branch and return null. FLAC
            // example: with byte 20's low bit set and byte 21's high nibble 7, the result is ((1
            // shl 4) or 7) + 1 = 24.
            when (format) {
                // STREAMINFO: 5-bit (bits per sample - 1) spans bytes 20 and 21
                "FLAC" -> if (String(header, 0, 4, Charsets.US_ASCII) == "fLaC") {
                    (((header[20].toInt() and 0x01) shl 4) or ((header[21].toInt() and 0xF0) ushr 4)) + 1
                } else null
                // Canonical fmt chunk: little-endian bits per sample at offset 34
                "WAV", "WAVE" -> ((header[34].toInt() and 0xFF) or ((header[35].toInt() and 0xFF) shl 8))
                else -> null
            }?.takeIf { it in 1..64 }
        }
    }.getOrNull()
}
