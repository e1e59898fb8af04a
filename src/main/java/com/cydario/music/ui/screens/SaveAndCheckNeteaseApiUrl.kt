/*
 * Saves and checks a new NetEase API base URL through the view model and suspends until that
 * returns. It then reloads the saved URL list from preferences and clears the checking flag.
 */
package com.cydario.music.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.cydario.music.ui.AppViewModel
import com.cydario.music.util.Prefs

internal suspend fun saveAndCheckNeteaseApiUrl(
    vm: AppViewModel,
    replacement: String,
    prefs: SharedPreferences,
    savedNeteaseApiBaseUrls: MutableState<List<String>>,
    neteaseApiChecking: MutableState<Boolean>,
) {
    vm.saveAndCheckNeteaseApiBaseUrl(replacement)
    savedNeteaseApiBaseUrls.value = Prefs.neteaseApiBaseUrls(prefs)
    neteaseApiChecking.value = false
}
