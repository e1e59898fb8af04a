/*
 * Renders the settings panel that lists the chosen scan folders, each kept as a tree URI string in
 * a shared MutableState set. ScanFoldersSurfaceContent sorts that set, resolves each URI to a
 * DocumentFile for its display name, and draws one row per folder. A row's delete button removes
 * its URI from the same state, saves the new set through Prefs and asks the scanner for a full
 * rescan, so the list redraws from the state it edits. An empty set shows a note that the whole
 * device is scanned instead.
 */
package com.cydario.music.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.documentfile.provider.DocumentFile
import com.cydario.music.ServiceLocator
import com.cydario.music.util.FolderArtResolver
import com.cydario.music.util.Prefs

/** 已添加的扫描目录行：图标 + 目录名 + 真实文件系统路径 + 删除按钮。 */
@Composable
private fun ScanFolderItem(
    treeUri: String,
    prefs: SharedPreferences,
    doc: DocumentFile?,
    scanFolders: MutableState<Set<String>>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Rounded.Folder,
            null,
            modifier = Modifier.size(19.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(9.dp))
        // weight(1f) gives the text column the width left after the icon and button, which keeps
        // the delete button at the row's end.
        Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
            // Falls back to the fixed label when the document is null or has no name.
            Text(
                doc?.name ?: "已选目录",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            // The path line is drawn only when the tree URI maps to a file-system path; otherwise
            // the row shows just the name.
            val fsPath = FolderArtResolver.treeUriToFsPath(treeUri)
            if (fsPath != null)
                Text(fsPath, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1)
        }
        IconButton(onClick = { removeFolder(prefs, scanFolders, treeUri) }) {
            Icon(Icons.Rounded.Delete, "移除", tint = MaterialTheme.colorScheme.error)
        }
    }
}

/** 从扫描目录中移除该目录，保存设置并触发全量重扫。 */
private fun removeFolder(
    prefs: SharedPreferences,
    scanFolders: MutableState<Set<String>>,
    treeUri: String,
) {
    // Works on a copy and assigns a new set, so the state's value changes and the list recomposes.
    val remaining = scanFolders.value.toMutableSet().apply { remove(treeUri) }
    scanFolders.value = remaining
    // The saved setting is updated after the in-memory state, and the rescan is requested last.
    Prefs.setScanFolders(prefs, remaining)
    ServiceLocator.scanner.requestFullScan()
}

/** 已选扫描目录列表；未选时说明会扫描全部文件夹。 */
@Composable
internal fun ScanFoldersSurfaceContent(
    scanFolders: MutableState<Set<String>>,
    context: Context,
    prefs: SharedPreferences,
) {
    Column(Modifier.padding(vertical = 4.dp)) {
        // With an empty set, the forEach below draws no rows, so this note is the only content.
        if (scanFolders.value.isEmpty()) {
            Text("未选择文件夹，扫描设备中的全部音乐", modifier = Modifier.padding(12.dp),
                style = MaterialTheme.typography.bodySmall)
        }
        // Sorting by URI string keeps the row order stable, whatever the set's iteration order.
        scanFolders.value.sorted().forEach { treeUri ->
            // A saved value that is not a tree URI has no document; the row then shows its fallback label.
            val doc = runCatching { DocumentFile.fromTreeUri(context, Uri.parse(treeUri)) }.getOrNull()
            ScanFolderItem(treeUri, prefs, doc, scanFolders)
        }
    }
}
