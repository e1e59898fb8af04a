package com.cydario.music.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cydario.music.AppRoot
import com.cydario.music.ui.theme.CydarioTheme

/**
 * The root composable MainActivity sets (its import wins over the Application class of the same
 * name): the activity's view model, the theme chosen in the home menu, then AppRoot.
 */
@Composable
fun CydarioApp() {
    val vm: AppViewModel = viewModel(factory = AppViewModel.Factory)
    val themeMode by vm.themeMode.collectAsStateWithLifecycle()
    val darkTheme = when (themeMode) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    CydarioTheme(darkTheme = darkTheme) { AppRoot(vm) }
}
