/*
 * Track with target index and local id; commandId defaults to a random UUID.
 */
package com.cydario.music.data.jam

import java.util.UUID

internal data class PendingJamAdd(
    val localId: String,
    val track: JamTrackSeed,
    val targetIndex: Int,
    val commandId: String = UUID.randomUUID().toString()
)
