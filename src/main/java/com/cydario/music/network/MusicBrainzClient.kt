/*
 * Fetches a URL as text, spacing calls at least 1.1 seconds apart through one synchronized gate
 * and a shared timestamp, and retrying once on HTTP 503.
 */
package com.cydario.music.network

import java.net.HttpURLConnection
import java.net.URI

object MusicBrainzClient {

    private const val MIN_INTERVAL_MS = 1_100L
    private var lastRequestAt = 0L

    @Synchronized
    fun get(url: String): String {
        // If the last request began 300 ms ago, this sleeps 800 ms; the first call sees
        // lastRequestAt as 0, so the wait is negative and it does not sleep.
        val wait = MIN_INTERVAL_MS - (System.currentTimeMillis() - lastRequestAt)
        if (wait > 0) {
            Thread.sleep(wait)
        }
        lastRequestAt = System.currentTimeMillis()
        return request(url, retry = true)
    }

    private fun request(url: String, retry: Boolean): String {
        val connection = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 12_000
            setRequestProperty("User-Agent", "CydarioMusic/0.1 (Android local music player)")
        }
        return try {
            val code = connection.responseCode
            // A 503 waits one more interval and tries once more; a second 503 then fails the
            // non-2xx check.
            if (code == HttpURLConnection.HTTP_UNAVAILABLE && retry) {
                connection.disconnect()
                Thread.sleep(MIN_INTERVAL_MS)
                lastRequestAt = System.currentTimeMillis()
                return request(url, retry = false)
            }
            if (code !in 200..299) error("HTTP $code")
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
