package com.cydario.music.ui.screens

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydario.music.ServiceLocator
import com.cydario.music.data.scanner.ScanState
import com.cydario.music.util.Prefs

/**
 * Builds the lazy-list item for scan settings. The folder set is remembered inside the item, so it
 * is read from Prefs again when the item re-enters composition.
 */
private fun settingsScanItem(
    context: Context,
    prefs: SharedPreferences,
    scanExpanded: MutableState<Boolean>,
    scanState: State<ScanState>,
): @Composable LazyItemScope.() -> Unit = {
    val scanFolders = remember { mutableStateOf(Prefs.scanFolders(prefs)) }
    val scanLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // Persisting read access lets the folder stay readable after a restart; if that fails,
            // the folder is still saved and scanned.
            try {
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (_: Exception) {
                // 无法持久化授权时忽略，仍记录该文件夹
            }
            // Copies into a new set so the state gets a new instance and recomposes. Adding a URI
            // already present leaves the set unchanged, but it is still saved and a full rescan
            // still runs.
            val next = scanFolders.value.toMutableSet()
            next.add(uri.toString())
            scanFolders.value = next
            Prefs.setScanFolders(prefs, next)
            // Any change to the folder set triggers a full rescan so the library matches the new
            // selection.
            ServiceLocator.scanner.requestFullScan()
        }
    }
    val scanFoldersLabel =
        if (scanFolders.value.isEmpty()) "全部文件夹" else "${scanFolders.value.size} 个文件夹"
    val onScanToggle = remember(scanExpanded) {
        {
            val expanded = scanExpanded.value
            scanExpanded.value = !expanded
        }
    }
    ExpandableSettingsCard(
        title = "音乐文件与扫描",
        summary = scanFoldersLabel,
        expanded = scanExpanded.value,
        onToggle = onScanToggle,
    ) {
        Spacer(Modifier.height(8.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
            tonalElevation = 0.dp,
        ) {
            ScanFoldersSurfaceContent(
                scanFolders = scanFolders,
                context = context,
                prefs = prefs,
            )
        }
        Spacer(Modifier.height(8.dp))
        val onScanOpenDocTree = remember(scanLauncher) {
            {
                val launcher = scanLauncher
                launcher.launch(null)
            }
        }
        OutlinedButton(
            onClick = onScanOpenDocTree,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("添加扫描文件夹")
        }
        Spacer(Modifier.height(2.dp))
        // Only the Scanning state disables rescanning; every other state leaves the button
        // enabled.
        val scanning = (scanState.value as? ScanState.Scanning)
        val rescanEnabled = scanning == null
        val onRequestFullScan = remember {
            { ServiceLocator.scanner.requestFullScan() }
        }
        OutlinedButton(
            onClick = onRequestFullScan,
            modifier = Modifier.fillMaxWidth(),
            enabled = rescanEnabled,
        ) {
            ScanningButtonContent(scanning)
        }
        if (scanning != null) {
            Spacer(Modifier.height(6.dp))
            // With no total yet, only the stage text is shown, not a bar. For example, current 30
            // of total 120 gives 0.25.
            if (scanning.total > 0) {
                val progress = remember(scanning) {
                    { scanning.current.toFloat() / scanning.total.coerceAtLeast(1).toFloat() }
                }
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(6.dp))
            }
            val scanSummary = if (scanning.total > 0) {
                "后台扫描中 · ${scanning.stage} · ${scanning.current}/${scanning.total}，可正常使用其他页面"
            } else {
                "后台扫描中 · ${scanning.stage}，可正常使用其他页面"
            }
            Text(
                text = scanSummary,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        } else {
            // The song count shows only for Done; other non-scanning states show no status line.
            val doneState = scanState.value as? ScanState.Done
            if (doneState != null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "扫描完成 · ${doneState.count} 首歌曲",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // An empty set means every folder is scanned, so the reset button appears only when
        // folders have been chosen.
        if (scanFolders.value.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            val onClearFolders = remember(prefs) {
                {
                    scanFolders.value = emptySet<String>()
                    Prefs.setScanFolders(prefs, emptySet())
                    ServiceLocator.scanner.requestFullScan()
                }
            }
            TextButton(
                onClick = onClearFolders,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("恢复为扫描全部文件夹") }
        }
    }
}
