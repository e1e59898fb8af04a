/*
 * Guest permission flags for a room; each one defaults to true, as toJamRoom does for missing
 * keys.
 */
package com.cydario.music.data.jam

data class JamPermissions(
    val guestsCanAdd: Boolean = true,
    val guestsCanRemove: Boolean = true,
    val guestsCanReorder: Boolean = true,
    val guestsCanControlPlayback: Boolean = true,
    val votingEnabled: Boolean = true
)
