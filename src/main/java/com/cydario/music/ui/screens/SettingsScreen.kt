/*
 * Builds the settings page as a lazy list of expandable cards. SettingsScreen owns every card's
 * state, seeds it from Prefs and AppViewModel flows, and passes it to per-card builders; the login
 * dialogs are composed after the list. settingsScanItem builds the folder-scanning card. It picks
 * folders through the system document-tree picker, stores their URIs in Prefs, starts full rescans
 * and shows the scanner's progress or result.
 */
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.PaddingValues
import com.cydario.music.ui.components.LocalFloatingIslandClearance
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.cydario.music.data.online.LoginSession
import com.cydario.music.playback.AudioOutputRuntime
import com.cydario.music.ui.AppViewModel
import com.cydario.music.util.LauncherIconManager

/**
 * Returns a composable LazyItemScope lambda instead of composing directly, so it can be passed
 * straight to item(content = ...). State remembered inside the lambda lives only while the item is
 * composed, so the folder set is re-read from Prefs whenever the item comes back into view. An
 * empty folder set means every folder is scanned.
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
            // A persistable grant keeps read access to the chosen tree after the app restarts. If
            // taking it fails, the failure is ignored and the folder is still saved.
            try {
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (_: Exception) {
                // 无法持久化授权时忽略，仍记录该文件夹
            }
            // The set is copied so the MutableState receives a new instance and recomposes;
            // changing the old set in place would not be observed. Picking an already-saved URI
            // leaves the set unchanged, but it is still saved and still triggers a rescan.
            val next = scanFolders.value.toMutableSet()
            next.add(uri.toString())
            scanFolders.value = next
            Prefs.setScanFolders(prefs, next)
            // Each folder the user adds starts a full rescan right away.
            ServiceLocator.scanner.requestFullScan()
        }
    }
    val scanFoldersLabel =
        if (scanFolders.value.isEmpty()) "全部文件夹" else "${scanFolders.value.size} 个文件夹"
    val onScanToggle = remember(scanExpanded) {
        {
            // The expanded flag is owned by SettingsScreen, so the card keeps its open or closed
            // state while the item scrolls out of view and back.
            scanExpanded.value = !scanExpanded.value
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
            // The same folder MutableState and prefs are handed down, so changes made inside the
            // folder list show up in this card's summary and buttons.
            ScanFoldersSurfaceContent(
                scanFolders = scanFolders,
                context = context,
                prefs = prefs,
            )
        }
        Spacer(Modifier.height(8.dp))
        val onScanOpenDocTree = remember(scanLauncher) {
            {
                // Passing null starts the picker with no initial folder.
                scanLauncher.launch(null)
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
        // The value is non-null only during ScanState.Scanning. It disables the rescan button and
        // selects the progress UI below.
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
            if (scanning.total > 0) {
                // The fraction comes from current/total, so 30 of 120 gives 0.25. coerceAtLeast(1)
                // keeps the divisor non-zero. Keying remember on scanning creates a new lambda for
                // each new Scanning value.
                val progress = remember(scanning) {
                    { scanning.current.toFloat() / scanning.total.coerceAtLeast(1).toFloat() }
                }
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(6.dp))
            }
            // When total is 0 the count is unknown, so the summary shows only the stage.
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
            // Only a Done state shows the song count. Any other non-scanning state shows no status
            // line.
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
        // The reset button appears only when custom folders are set. It empties the set in memory
        // and in Prefs, which brings back all-folders mode, then starts a full rescan.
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

/** 设置页：每个设置项一张可展开卡片，状态由此处持有并从 Prefs 读出初值。 */
@Composable
fun SettingsScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val prefs = remember { Prefs.get(context) }
    val scope = rememberCoroutineScope()
    // A local shorthand for mutableStateOf, so each remember below stays short.
    fun <T> state(value: T) = mutableStateOf(value)
    // These flags use remember, not rememberSaveable, so every card starts collapsed whenever
    // SettingsScreen enters composition.
    val scanExpanded = remember { state(false) }
    val deepTagsExpanded = remember { state(false) }
    val replayGainExpanded = remember { state(false) }
    val audioOutputExpanded = remember { state(false) }
    val crossfadeExpanded = remember { state(false) }
    val playbackBehaviorExpanded = remember { state(false) }
    val playbackSourceExpanded = remember { state(false) }
    val launcherIconExpanded = remember { state(false) }
    val aboutExpanded = remember { state(false) }
    // Setting values are read from Prefs once per composition. From then on, the card builders
    // that receive these states keep them and Prefs in step.
    val deepTags = remember { state(Prefs.deepTagsEnabled(prefs)) }
    val enhanceProgress = remember { state<Pair<Int, Int>?>(null) }
    val rgMode = remember { state(Prefs.replayGainMode(prefs)) }
    val audioOutputMode = remember { state(Prefs.audioOutputMode(prefs)) }
    val autoMixEnabled = remember { state(Prefs.autoMixEnabled(prefs)) }
    val appVolume = remember { state(Prefs.appVolume(prefs)) }
    val persistentPlayback = remember { state(Prefs.persistentBackgroundPlayback(prefs)) }
    val neteaseApiBaseUrl = remember { state(Prefs.neteaseApiBaseUrl(prefs)) }
    val neteaseApiChecking = remember { state(false) }
    val savedNeteaseApiBaseUrls = remember { state(Prefs.neteaseApiBaseUrls(prefs)) }
    val loginMessage = remember { state<String?>(null) }
    val showSmsLogin = remember { state(false) }
    val loginSession = remember { state<LoginSession?>(null) }
    val launcherIcon = remember { state(LauncherIconManager.current(context)) }
    // These flows are collected while the screen is composed, so scan, audio-output, source-mode
    // and account changes recompose the cards that read them.
    val scanState = vm.scanState.collectAsState()
    val audioRuntime = AudioOutputRuntime.info.collectAsState()
    val sourceModeState = vm.sourceModeState.collectAsState()
    val neteaseAccount = vm.neteaseRepo.account.collectAsState()
    val neteaseLoginState = vm.neteaseRepo.loginState.collectAsState()
    // The version is read once. A lookup failure or a null versionName becomes an empty string.
    val versionName = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty()
    }
    // The bottom padding comes from LocalFloatingIslandClearance, which is added as space at the
    // end of the list.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = LocalFloatingIslandClearance.current)) {
        // The scan builder is passed as the item content. The other builders run their returned
        // content with this LazyItemScope as the receiver, either by calling it with this or
        // through with(...).
        item(content = settingsScanItem(context, prefs, scanExpanded, scanState))
        item { DeepTagsItem(deepTagsExpanded, deepTags, scope, prefs, enhanceProgress, vm)(this) }
        item { with(ReplayGainItemContent(replayGainExpanded, rgMode, prefs)) { invoke() } }
        item { with(AudioOutputItemContent(audioOutputExpanded, audioOutputMode, prefs, context, audioRuntime)) { invoke() } }
        item { AutoMixItem(crossfadeExpanded, autoMixEnabled, prefs)(this) }
        item { PlaybackBehaviorItem(playbackBehaviorExpanded, appVolume, persistentPlayback, vm) }
        item {
            with(PlaybackSourceItemContent(
                playbackSourceExpanded, sourceModeState, vm, neteaseApiBaseUrl, scope, prefs, context,
                neteaseApiChecking, savedNeteaseApiBaseUrls, neteaseAccount, loginMessage, neteaseLoginState,
                showSmsLogin, loginSession,
            )) { Content() }
        }
        item { LauncherIconItem(launcherIconExpanded, launcherIcon, context)(this) }
        item { SettingsAboutItem(versionName, aboutExpanded, audioOutputMode) }
    }
    // The SMS dialog is composed only while showSmsLogin is true. LoginQrDialog is always composed
    // and receives loginSession as a state.
    if (showSmsLogin.value) SmsLoginDialog(vm, scope, showSmsLogin, loginMessage)
    LoginQrDialog(loginSession)
}
