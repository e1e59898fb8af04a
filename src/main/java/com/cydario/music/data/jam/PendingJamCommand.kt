/*
 * Holds one queued jam command: its id, type, payload text and creation time.
 */
package com.cydario.music.data.jam

internal data class PendingJamCommand(
    val commandId: String,
    val type: String,
    val payload: String,
    val createdAtMs: Long = System.currentTimeMillis(),
)
