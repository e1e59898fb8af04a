/*
 * Producers submit PCM chunks stamped with the current generation and an increasing sequence
 * number. A daemon thread takes them in order and skips chunks from an old generation or ones
 * trailing the live playback position by more than MAX_ANALYSIS_LAG_US. It feeds the rest as
 * little-endian buffers to PcmSpectrumAnalyzer, which reports through onSpectrum. reset bumps the
 * generation and clears the queue so pending chunks are discarded. The consumer restarts analyzer
 * state whenever the generation changes or a sequence gap appears.
 */
package com.cydario.music.playback

import android.os.Process
import androidx.media3.common.C
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Hands PCM chunks through a bounded queue to a background thread for spectrum analysis. */
internal class OutputSpectrumWorker(
    private val sampleRate: Int,
    channelCount: Int,
    encoding: Int,
    onSpectrum: (FloatArray, Long) -> Unit,
    private val playbackPositionUs: () -> Long,
) : AutoCloseable {

    /**
     * Volatile so the consumer thread sees bumps from reset and close; chunks stamped with an
     * older value are skipped.
     */
    @Volatile
    private var generation: Long = 0L

    private val analyzer = PcmSpectrumAnalyzer(onSpectrum)
        .also { it.configure(sampleRate, channelCount, encoding) }

    private val queue = ArrayBlockingQueue<OutputPcmChunk>(2048)
    private val running = AtomicBoolean(true)
    /**
     * Never reset by reset, so a sequence gap means chunks were dropped from the queue, not that a
     * new generation started.
     */
    private val nextSequence = AtomicLong(0L)
    private val thread = Thread(::consumeLoop, "Cydario-OutputSpectrum").apply {
        isDaemon = true
        priority = Thread.NORM_PRIORITY
        start()
    }

    fun canAccept(): Boolean = running.get()

    /**
     * The array is queued by reference, without a copy. When the queue is full, the oldest chunk
     * is removed until the new one fits or the worker closes.
     */
    fun submit(bytes: ByteArray, presentationTimeUs: Long, frameCount: Long) {
        if (!running.get()) return
        val chunk = OutputPcmChunk(
            bytes = bytes,
            presentationTimeUs = presentationTimeUs,
            frameCount = frameCount,
            generation = generation,
            sequence = nextSequence.getAndIncrement(),
        )
        // 队列满时丢弃最旧的块，从不阻塞调用方。
        while (running.get() && !queue.offer(chunk)) {
            queue.poll()
        }
    }

    /**
     * The generation is bumped before clearing, so any chunk the consumer has already taken fails
     * its generation check.
     */
    fun reset() {
        generation += 1L
        queue.clear()
        analyzer.resetForDiscontinuity()
    }

    private fun consumeLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT)
        // A -1 generation forces an analyzer reset on the first chunk, and a -1 sequence skips the
        // gap check.
        var activeGeneration = -1L
        var expectedSequence = -1L
        while (running.get()) {
            val chunk = try {
                // Blocks until a chunk arrives; the interrupt from close wakes it, and the loop
                // condition then ends the thread.
                queue.take()
            } catch (_: InterruptedException) {
                continue
            }
            if (!running.get() || chunk.generation != generation) continue

            // End time is start plus duration. For example, a chunk starting at 1_000_000 µs with
            // 4800 frames at 48000 Hz ends at 1_100_000 µs. With the live position at 1_500_000
            // µs, 1_100_000 < 1_200_000, so the chunk is stale.
            val chunkEndUs = if (chunk.presentationTimeUs == C.TIME_UNSET) {
                C.TIME_UNSET
            } else {
                chunk.presentationTimeUs + chunk.frameCount * C.MICROS_PER_SECOND / sampleRate.coerceAtLeast(1)
            }
            val livePresentationUs = playbackPositionUs()
            if (chunkEndUs != C.TIME_UNSET &&
                livePresentationUs != C.TIME_UNSET &&
                chunkEndUs < livePresentationUs - MAX_ANALYSIS_LAG_US
            ) {
                // 跳过已落后于播放位置的旧块，并重置分析器状态。
                while (true) {
                    val stale = queue.peek() ?: break
                    if (stale.generation != generation) {
                        queue.poll()
                        continue
                    }
                    val staleEndUs = if (stale.presentationTimeUs == C.TIME_UNSET) {
                        C.TIME_UNSET
                    } else {
                        stale.presentationTimeUs +
                            stale.frameCount * C.MICROS_PER_SECOND / sampleRate.coerceAtLeast(1)
                    }
                    if (staleEndUs == C.TIME_UNSET || staleEndUs >= livePresentationUs - MAX_ANALYSIS_LAG_US) {
                        break
                    }
                    queue.poll()
                }
                analyzer.resetForDiscontinuity()
                // Resetting here and clearing the expected sequence stops the next chunk from
                // triggering a second gap reset.
                activeGeneration = chunk.generation
                expectedSequence = -1L
                continue
            }
            // A gap, such as chunks removed by drop-oldest, restarts the analyzer instead of
            // joining unrelated samples.
            val sequenceGap = expectedSequence >= 0L && chunk.sequence != expectedSequence
            if (activeGeneration != chunk.generation || sequenceGap) {
                analyzer.resetForDiscontinuity()
                activeGeneration = chunk.generation
            }
            expectedSequence = chunk.sequence + 1L
            // Exceptions from the analyzer are swallowed so one bad chunk does not end the thread.
            runCatching {
                val input = ByteBuffer.wrap(chunk.bytes).order(ByteOrder.LITTLE_ENDIAN)
                analyzer.feed(input, chunk.presentationTimeUs)
            }
        }
    }

    /**
     * Only the first call acts. It stops submit, invalidates queued chunks and wakes the blocked
     * consumer.
     */
    override fun close() {
        if (!running.compareAndSet(true, false)) return
        generation += 1L
        queue.clear()
        thread.interrupt()
    }

    private companion object {
        /** 块的结束时间落后播放位置超过此值时即被丢弃。 */
        const val MAX_ANALYSIS_LAG_US = 300_000L
    }
}
