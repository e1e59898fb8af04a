/*
 * Draws one saved NetEase API base URL as a row. The row shows a check mark when it is the
 * selected URL and has a delete button. Deleting removes the URL from preferences. If it was the
 * active URL, a replacement becomes active and is verified in a coroutine through
 * saveAndCheckNeteaseApiUrl, which clears the shared checking flag when it returns. Otherwise only
 * the saved-list state is reloaded. The checking flag disables the delete button while a check
 * runs.
 */
package com.cydario.music.ui.screens

import android.content.SharedPreferences

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cydario.music.ui.AppViewModel
import com.cydario.music.util.Prefs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The MutableState arguments are shared with whoever built the row, so writes made here reach
 * every reader of that state.
 */
internal class NeteaseApiUrlRow(
    val selected: Boolean,
    val savedUrl: String,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val neteaseApiChecking: MutableState<Boolean>,
    private val neteaseApiBaseUrl: MutableState<String>,
    private val savedNeteaseApiBaseUrls: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 7.dp, end = 4.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (selected) {
                Icon(
                    Icons.Rounded.Check,
                    null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(
                savedUrl,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall,
            )
            // wasSelected is read from preferences at click time, not taken from selected, so it
            // matches the stored choice even if this row was composed earlier.
            IconButton(
                enabled = !neteaseApiChecking.value,
                onClick = {
                val wasSelected = savedUrl == Prefs.neteaseApiBaseUrl(prefs)
                val remaining = Prefs.removeNeteaseApiBaseUrl(prefs, savedUrl)
                if (wasSelected) {
                    // Fall back to the first remaining URL, or the local default if none is left
                    val replacement = remaining.firstOrNull() ?: "http://localhost:3000"
                    // Updates the shown URL before the check finishes. For example, deleting the
                    // selected A from [A, B] leaves remaining = [B], so B becomes current.
                    neteaseApiBaseUrl.value = replacement
                    // Set before launching so the delete buttons are disabled at once;
                    // saveAndCheckNeteaseApiUrl sets it back to false.
                    neteaseApiChecking.value = true
                    scope.launch {
                        saveAndCheckNeteaseApiUrl(
                            vm = vm,
                            replacement = replacement,
                            prefs = prefs,
                            savedNeteaseApiBaseUrls = savedNeteaseApiBaseUrls,
                            neteaseApiChecking = neteaseApiChecking,
                        )
                    }
                } else {
                    // A non-selected delete needs no check, so only the list is reloaded and the
                    // active URL is left unchanged.
                    savedNeteaseApiBaseUrls.value = Prefs.neteaseApiBaseUrls(prefs)
                }
                },
            ) { Text("删除") }
        }
    }
}
