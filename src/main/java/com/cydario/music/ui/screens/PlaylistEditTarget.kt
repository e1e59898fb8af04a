package com.cydario.music.ui.screens

/**
 * cover is nullable, and nameEditable is a stored per-target flag rather than derived from id.
 */
internal data class PlaylistEditTarget(val id: Long, val name: String, val cover: String?, val nameEditable: Boolean)
