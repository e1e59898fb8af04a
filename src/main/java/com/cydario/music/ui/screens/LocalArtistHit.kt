/*
 * Pairs an artist name with a Track, for local artist search results.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.model.Track

internal data class LocalArtistHit(val name: String, val track: Track)
