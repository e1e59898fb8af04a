/*
 * Shows album artwork from a nullable URI. A non-null URI is loaded with Coil, cropped to fill the
 * box, and null shows a note icon instead. The icon needs BoxScope's align, so the scope is kept
 * for that.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Implements a composable function type, so an instance can be passed wherever content taking the
 * URI is expected.
 */
internal class AlbumArtworkStageSlot(
  private val scope: BoxScope,
) : @Composable (String?) -> Unit {
  @Composable
  override operator fun invoke(uri: String?) {
    if (uri != null) {
      AsyncImage(
          model = uri,
          contentDescription = null,
          modifier = Modifier.fillMaxSize(),
          contentScale = ContentScale.Crop,
      )
    } else {
      // Placeholder note icon centred in the box when there is no artwork
      Icon(
          imageVector = Icons.Rounded.MusicNote,
          contentDescription = null,
          modifier = with(scope) { Modifier.align(Alignment.Center) }.size(96.dp),
          tint = MaterialTheme.colorScheme.onPrimaryContainer,
      )
    }
  }
}
