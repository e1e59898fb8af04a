/*
 * Pairs an album name and its artist with a Track, for local album search results.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.model.Track

internal data class LocalAlbumHit(val name: String, val artist: String, val track: Track)
