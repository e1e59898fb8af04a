/*
 * Lists the categories an online search can target.
 */
package com.cydario.music.data.online

enum class OnlineSearchType { Songs, Albums, Artists, Playlists }
