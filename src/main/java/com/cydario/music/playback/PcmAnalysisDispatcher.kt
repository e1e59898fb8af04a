package com.cydario.music.playback

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Runs spectrum analysis on a single background worker thread.
 */
internal class PcmAnalysisDispatcher(private val analyzer: PcmSpectrumAnalyzer) {
    /**
     * One worker and up to 24 queued tasks. When the queue is full, the oldest queued chunk is
     * dropped, so submit never blocks.
     */
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(24),
        { runnable ->
            Thread(runnable, "Cydario-PcmSpectrum").apply {
                isDaemon = true
                priority = (Thread.NORM_PRIORITY - 1).coerceAtLeast(Thread.MIN_PRIORITY)
            }
        },
        ThreadPoolExecutor.DiscardOldestPolicy()
    )

    fun submit(source: ByteBuffer, presentationTimeUs: Long) {
        // Copies the bytes because the worker runs later and the caller may reuse the buffer.
        // Reading advances source to its limit.
        val bytes = ByteArray(source.remaining())
        source[bytes]
        executor.execute {
            analyzer.feed(
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN),
                presentationTimeUs
            )
        }
    }

    /**
     * Drops only stale queued work. A task already taken by the worker is
     * allowed to finish.
     */
    fun clear() {
        executor.queue.clear()
    }

    /** Ends the worker thread once the task it runs is done; queued work still runs first. */
    fun shutdown() {
        executor.shutdown()
    }
}
