/*
 * Renders the playback-source setting as an expandable card inside a lazy list. The card header
 * shows the label of the selected source mode and toggles a shared expanded flag. The body hands
 * off to SettingsCardContent, passing through the view model, preferences, context, coroutine
 * scope and the Netease API, account and login states it received. That content therefore reads
 * and writes the same state objects as the caller that built this class.
 */
package com.cydario.music.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.cydario.music.data.model.SourceModeState
import com.cydario.music.data.online.LoginSession
import com.cydario.music.data.online.OnlineAccount
import com.cydario.music.data.online.OnlineLoginState
import com.cydario.music.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
internal class PlaybackSourceItemContent(
    private val playbackSourceExpanded: MutableState<Boolean>,
    private val sourceModeState: State<SourceModeState>,
    private val vm: AppViewModel,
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
    @Composable
    fun LazyItemScope.Content() {
        // Reading sourceModeState.value here makes the summary recompose whenever the selected
        // mode changes.
        val currentSourceMode = sourceModeState.value.selectedMode
        // The toggle lambda is remembered with the state object as its key, so recompositions
        // reuse the same callback while the flag flips on each tap.
        ExpandableSettingsCard(
            title = "播放源",
            summary = currentSourceMode.label,
            expanded = playbackSourceExpanded.value,
            onToggle = remember(playbackSourceExpanded) {
                { playbackSourceExpanded.value = !playbackSourceExpanded.value }
            },
        ) {
            // A fresh SettingsCardContent is built each time the body recomposes, and invoke is
            // called with it as the receiver.
            with(SettingsCardContent(
                model = vm,
                sourceModeState = sourceModeState,
                neteaseApiBaseUrl = neteaseApiBaseUrl,
                scope = scope,
                prefs = prefs,
                context = context,
                neteaseApiChecking = neteaseApiChecking,
                savedNeteaseApiBaseUrls = savedNeteaseApiBaseUrls,
                neteaseAccount = neteaseAccount,
                loginMessage = loginMessage,
                neteaseLoginState = neteaseLoginState,
                showSmsLogin = showSmsLogin,
                loginSession = loginSession,
            )) { invoke() }
        }
    }
}
