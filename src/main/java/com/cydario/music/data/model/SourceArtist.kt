/*
 * Artist reference holding a display name and an optional id.
 */
package com.cydario.music.data.model

data class SourceArtist(
  val id: String?,
  val name: String,
)
