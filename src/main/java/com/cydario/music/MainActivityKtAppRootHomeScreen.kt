package com.cydario.music

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry

import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.screens.HomeScreen

// Home destination content; its callbacks open the search and the home menu.
internal class MainActivityKtAppRootHomeScreen(
    private val vm: AppViewModel,
    private val showSearch: MutableState<Boolean>,
    private val showHomeMenu: MutableState<Boolean>
) {

    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val appViewModel = vm
        val searchState = showSearch
        // Remembered without keys, so one callback instance is kept across recompositions; the
        // captured state holder never changes for this instance.
        val openSearch = remember {
            { searchState.value = true }
        }
        val homeMenuState = showHomeMenu
        // Same reasoning as the search callback.
        val openHomeMenu = remember {
            { homeMenuState.value = true }
        }
        HomeScreen(appViewModel, openSearch, openHomeMenu)
    }
}
