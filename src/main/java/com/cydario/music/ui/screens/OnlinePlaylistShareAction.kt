/*
 * Shares a NetEase Cloud Music playlist as plain text through the system chooser, so the user
 * picks the target app.
 */
package com.cydario.music.ui.screens

import android.content.Context
import android.content.Intent
import com.cydario.music.data.online.NeteasePlaylist

internal class OnlinePlaylistShareAction(
    private val playlist: NeteasePlaylist,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The link uses only the playlist id; the name becomes the subject and the line above the
        // link.
        val url = "https://music.163.com/playlist?id=${playlist.id}"
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, playlist.name)
            putExtra(Intent.EXTRA_TEXT, playlist.name + "\n" + url)
        }
        context.startActivity(Intent.createChooser(intent, "分享网易云歌单"))
    }
}
