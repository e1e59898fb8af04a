/*
 * Copies PCM buffers delivered by a TeeAudioProcessor, stamps each with a timestamp from
 * presentationClock and passes them through a small bounded queue to a daemon worker that feeds
 * the analyzer. flush starts a new generation: it resets the frame counter, discards queued
 * chunks, reconfigures the analyzer and calls onTimelineReset. The worker skips chunks from older
 * generations and resets the analyzer whenever the generation changes or frame numbers skip. close
 * stops the worker once.
 */
package com.cydario.music.playback

import android.media.AudioFormat
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class SpectrumPcmTap(
    private val analyzer: PcmSpectrumAnalyzer,
    private val presentationClock: PcmPresentationClock,
    private val onTimelineReset: () -> Unit = {}
) : TeeAudioProcessor.AudioBufferSink, AutoCloseable {
    // startFrame is the running frame index within the generation, which lets the worker notice
    // chunks dropped in between.
    private data class PcmChunk(
        val bytes: ByteArray,
        val generation: Long,
        val startFrame: Long,
        val frameCount: Long,
        val sampleRate: Int,
        val presentationTimeUs: Long
    )

    // Volatile because flush writes it and handleBuffer reads it; 0 means an unsupported encoding,
    // and buffers are ignored.
    @Volatile private var bytesPerFrame = 0
    @Volatile private var sampleRate = DEFAULT_SAMPLE_RATE
    private val queue = ArrayBlockingQueue<PcmChunk>(MAX_PENDING_CHUNKS)
    private val running = AtomicBoolean(true)
    // Raised by flush and close; chunks carrying an older value are skipped by the worker.
    private val generation = AtomicLong(0)
    // The worker starts in the constructor, as a daemon just below normal priority.
    private val worker = Thread(::consumeLoop, "Cydario-PcmSpectrum-Tee").apply {
        isDaemon = true
        priority = (Thread.NORM_PRIORITY - 1).coerceAtLeast(Thread.MIN_PRIORITY)
        start()
    }
    // Guarded by the lock on this.
    private var nextInputFrame = 0L

    override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
        sampleRate = sampleRateHz.takeIf { it > 0 } ?: DEFAULT_SAMPLE_RATE
        // 16-bit stereo gives 2 * 2 = 4 bytes per frame; an unknown encoding gives 0.
        bytesPerFrame =
            bytesPerPcmSample(encoding) * channelCount.coerceAtLeast(1)
        synchronized(this) {
            nextInputFrame = 0L
        }
        generation.incrementAndGet()
        queue.clear()
        analyzer.configure(sampleRate, channelCount, encoding)
        onTimelineReset()
    }

    override fun handleBuffer(buffer: ByteBuffer) {
        val frameSize = bytesPerFrame
        if (!running.get() || frameSize <= 0 || !buffer.hasRemaining()) return

        // A duplicate leaves the caller's buffer position and limit untouched.
        val input = buffer.duplicate()
        // A trailing partial frame is dropped: 1_030 bytes of 4-byte frames yield 1_028 bytes, or
        // 257 frames.
        val completeBytes = input.remaining() - (input.remaining() % frameSize)
        if (completeBytes <= 0) return

        val end = input.position() + completeBytes
        input.limit(end)
        val copy = ByteArray(completeBytes)
        input.get(copy)

        val frameCount = copy.size / frameSize
        val startFrame = synchronized(this) {
            val current = nextInputFrame
            nextInputFrame += frameCount
            current
        }
        val presentationTimeUs = presentationClock.takeTimestamp(frameCount.toLong(), sampleRate)
        val chunk = PcmChunk(
            bytes = copy,
            generation = generation.get(),
            startFrame = startFrame,
            frameCount = frameCount.toLong(),
            sampleRate = sampleRate,
            presentationTimeUs = presentationTimeUs
        )
        // When the queue is full, the oldest chunk is dropped; the gap in startFrame then makes
        // the worker reset the analyzer.
        if (!queue.offer(chunk)) {
            queue.poll()
            queue.offer(chunk)
        }
    }

    private fun consumeLoop() {
        // -1 means no chunk has been processed yet.
        var activeGeneration = -1L
        var expectedFrame = -1L
        while (running.get()) {
            val chunk = try {
                queue.take()
            } catch (ignored: InterruptedException) {
                continue
            }
            if (!running.get()) return
            if (chunk.generation != generation.get()) continue
            // A new generation or a skipped frame range resets the analyzer so it never joins
            // audio that is not contiguous.
            if (
                chunk.generation != activeGeneration ||
                (expectedFrame >= 0L && chunk.startFrame != expectedFrame)
            ) {
                analyzer.reset()
                activeGeneration = chunk.generation
            }
            // Analyzer failures are swallowed so that one bad chunk does not end the worker.
            runCatching {
                analyzer.feed(
                    ByteBuffer.wrap(chunk.bytes).order(ByteOrder.LITTLE_ENDIAN),
                    chunk.presentationTimeUs
                )
            }
            expectedFrame = chunk.startFrame + chunk.frameCount
        }
    }

    override fun close() {
        // Only the first call stops the worker.
        if (!running.compareAndSet(true, false)) return
        generation.incrementAndGet()
        queue.clear()
        worker.interrupt()
    }

    // Bytes per sample for each PCM encoding; any other encoding yields 0, which disables
    // handleBuffer.
    private fun bytesPerPcmSample(encoding: Int): Int = when (encoding) {
        AudioFormat.ENCODING_PCM_8BIT -> 1
        AudioFormat.ENCODING_PCM_16BIT -> 2
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
        AudioFormat.ENCODING_PCM_32BIT -> 4
        AudioFormat.ENCODING_PCM_FLOAT -> 4
        else -> 0
    }

    private companion object {
        const val DEFAULT_SAMPLE_RATE = 44_100

        // If the analyzer falls behind, the oldest pending buffers are dropped.
        const val MAX_PENDING_CHUNKS = 8
    }
}
