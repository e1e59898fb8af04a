/*
 * Holds one FLAC metadata block as its type number and raw bytes.
 */
package com.cydario.music.data.online

internal data class FlacMetadataBlock(val type: Int, val bytes: ByteArray)
