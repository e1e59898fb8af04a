/*
 * Shares a track's audio through the system chooser, turning file-scheme URIs into FileProvider
 * content URIs and passing other URIs unchanged, with read access granted to the receiving app.
 */
package com.cydario.music.util

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.cydario.music.data.model.Track
import java.io.File

fun shareTrackFile(context: Context, track: Track) {
    val sourceUri = Uri.parse(track.uri)
    // A null path goes to the else branch, so the non-null assertion below cannot fail.
    val shareUri = if (sourceUri.scheme.equals("file", ignoreCase = true) && sourceUri.path != null) {
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.files",
            File(sourceUri.path!!)
        ) ?: sourceUri
    } else {
        sourceUri
    }

    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = "audio/*"
        putExtra(Intent.EXTRA_STREAM, shareUri)
        putExtra(Intent.EXTRA_TITLE, track.title)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // ClipData carries the URI so the read grant still reaches the app picked in the chooser.
        clipData = ClipData.newRawUri(track.title, shareUri)
    }

    context.startActivity(
        Intent.createChooser(sendIntent, "\u5206\u4eab\u6b4c\u66f2").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
