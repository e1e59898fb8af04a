/*
 * Draws the body of the settings card. The user picks a playback source, and in online mode can
 * also set the NeteaseCloudMusicAPI address, switch between saved addresses, manage the account
 * and choose quality. The class keeps no state of its own. It reads the State holders it is given,
 * writes the MutableState ones from click handlers, and starts the slow work in the shared
 * coroutine scope through helpers such as checkNeteaseApi, verifyNeteaseLogin and logoutNetease.
 * While an address check runs, neteaseApiChecking disables the check button and the saved-address
 * rows, so only one check starts at a time from this UI.
 */
package com.cydario.music.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cydario.music.data.model.PlaybackSourceMode
import com.cydario.music.data.model.SourceModeState
import com.cydario.music.data.online.LoginSession
import com.cydario.music.data.online.OnlineAccount
import com.cydario.music.data.online.OnlineLoginState
import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.components.Artwork
import com.cydario.music.util.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every field is a state holder or dependency that the caller owns. Writes made here, such as
 * setting neteaseApiBaseUrl or neteaseApiChecking, are therefore seen by the caller and trigger
 * recomposition wherever those values are read.
 */
internal class SettingsCardContent(
    private val model: AppViewModel,
    private val sourceModeState: State<SourceModeState>,
    private val neteaseApiBaseUrl: MutableState<String>,
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val neteaseApiChecking: MutableState<Boolean>,
    private val savedNeteaseApiBaseUrls: MutableState<List<String>>,
    private val neteaseAccount: State<OnlineAccount?>,
    private val loginMessage: MutableState<String?>,
    private val neteaseLoginState: State<OnlineLoginState>,
    private val showSmsLogin: MutableState<Boolean>,
    private val loginSession: MutableState<LoginSession?>,
) {

    /**
     * This is a member extension on ColumnScope, so it can only be called where both this object
     * and a ColumnScope receiver are in scope. In practice that means from inside a Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Each enum entry gets one row. Tapping the row or the radio button both call
        // selectPlaybackSource. The checked state comes from sourceModeState, so the radio changes
        // only once the model publishes the new mode.
        PlaybackSourceMode.entries.forEach { mode ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .clickable { model.selectPlaybackSource(mode) }
                    .padding(vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = sourceModeState.value.selectedMode == mode,
                    onClick = { model.selectPlaybackSource(mode) }
                )
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(mode.label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                    // Only Local is tested here. Any other entry, Online included, gets the online
                    // description.
                    Text(
                        if (mode == PlaybackSourceMode.Local) "浏览并播放设备中的本地音乐" else "浏览并播放网易云音乐内容",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline
                    )
                }
            }
        }

        // The whole online section is composed only while Online is selected. Text typed into the
        // address field survives switching modes because neteaseApiBaseUrl lives in the caller.
        if (sourceModeState.value.selectedMode == PlaybackSourceMode.Online) {
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = neteaseApiBaseUrl.value,
                onValueChange = { neteaseApiBaseUrl.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("NeteaseCloudMusicAPI 地址") },
                placeholder = { Text("https://example.com") },
                supportingText = { Text("填写自建 NeteaseCloudMusicAPI 服务地址") },
                singleLine = true
            )
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                Button(
                    enabled = !neteaseApiChecking.value,
                    onClick = {
                        val normalized = neteaseApiBaseUrl.value.trim().trimEnd('/')
                        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
                            Toast.makeText(context, "地址必须以 http:// 或 https:// 开头", Toast.LENGTH_SHORT).show()
                        } else {
                            // The normalized text is written back so the field shows exactly what
                            // is being checked. Setting neteaseApiChecking before launching
                            // disables the button at once, which blocks a second tap from starting
                            // a parallel check.
                            neteaseApiBaseUrl.value = normalized
                            neteaseApiChecking.value = true
                            scope.launch {
                                checkNeteaseApi(model, normalized, prefs, context, savedNeteaseApiBaseUrls, neteaseApiChecking)
                            }
                        }
                    }
                ) {
                    NeteaseApiCheckButtonContent(neteaseApiChecking)
                }
            }
            if (savedNeteaseApiBaseUrls.value.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text("已保存的 API", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                savedNeteaseApiBaseUrls.value.forEach { savedBaseUrl ->
                    val selected = savedBaseUrl == Prefs.neteaseApiBaseUrl(prefs)
                    // The active address cannot be clicked, and no row can be clicked while any
                    // check is running.
                    val interactionEnabled = !neteaseApiChecking.value && !selected
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .clickable(enabled = interactionEnabled) {
                                // Choosing a saved address copies it into the field and raises the
                                // checking flag. It then calls checkSavedNeteaseApi with the same
                                // prefs, saved list and flag that the manual check uses.
                                neteaseApiBaseUrl.value = savedBaseUrl
                                neteaseApiChecking.value = true
                                scope.launch {
                                    checkSavedNeteaseApi(model, savedBaseUrl, prefs, context, savedNeteaseApiBaseUrls, neteaseApiChecking)
                                }
                            },
                        shape = RoundedCornerShape(14.dp),
                        color = if (selected) {
                            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.54f)
                        } else {
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.48f)
                        }
                    ) {
                        // NeteaseApiUrlRow is built and invoked straight away, the same
                        // constructor-then-invoke pattern this class uses. It receives the saved
                        // list and the field state, so its actions can change both.
                        NeteaseApiUrlRow(
                            selected,
                            savedBaseUrl,
                            prefs,
                            scope,
                            model,
                            neteaseApiChecking,
                            neteaseApiBaseUrl,
                            savedNeteaseApiBaseUrls
                        )()
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Text("网易云账号", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            // The account is read once into a local value so the null check smart-casts it for the
            // whole logged-in branch.
            val account = neteaseAccount.value
            if (account != null) {
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Artwork(account.avatarUrl, 48, null, 24)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(account.nickname.orEmpty(), fontWeight = FontWeight.SemiBold)
                        // Any vipType above zero is shown as VIP. Zero or a negative value shows
                        // the plain logged-in label.
                        Text(if (account.vipType > 0) "已登录 · VIP" else "已登录", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }

                    // Refresh and logout both report through loginMessage. That message is
                    // displayed only in the logged-out branch below.
                    TextButton(onClick = { scope.launch { refreshNeteaseLogin(model, loginMessage) } }) { Text("刷新") }
                    TextButton(onClick = { scope.launch { logoutNetease(model, loginMessage) } }) { Text("退出") }
                }
            } else {
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(
                            when (neteaseLoginState.value) {
                                OnlineLoginState.Unknown -> "正在检查登录状态"
                                OnlineLoginState.Expired -> "登录已过期"
                                else -> "未登录"
                            },
                            style = MaterialTheme.typography.bodyMedium
                        )
                        loginMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall) }
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // Both login buttons save the current field text to prefs before starting,
                        // even if it was never checked or normalized. The SMS button only sets
                        // showSmsLogin; opening the SMS flow is left to whatever observes that
                        // flag.
                        OutlinedButton(
                            onClick = {
                                Prefs.setNeteaseApiBaseUrl(prefs, neteaseApiBaseUrl.value)
                                showSmsLogin.value = true
                            }
                        ) { Text("短信登录") }

                        Spacer(Modifier.height(6.dp))
                        Button(onClick = {
                            Prefs.setNeteaseApiBaseUrl(prefs, neteaseApiBaseUrl.value)
                            scope.launch {
                                // Web login runs in the shared scope with loginMessage and
                                // loginSession. That lets verifyNeteaseLogin report progress and
                                // keep the session state.
                                verifyNeteaseLogin(model, loginMessage, loginSession)
                            }
                        }) {
                            Text("网页登录")
                        }
                    }
                }
            }
            // Quality options appear only in online mode, after the account block, whether or not
            // an account is logged in.
            OnlineQualityChoice(model, prefs)
        }
    }
}
