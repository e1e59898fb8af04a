package com.cydario.music

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.screens.PlaylistDetailScreen

// Playlist detail destination content; the playlist id comes in the "id" argument.
internal class MainActivityKtAppRootPlaylistDetail(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {

    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val appViewModel = vm
        val arguments = entry.arguments
        // Bundle.getLong returns 0 for an absent key, and missing arguments also give 0, so both
        // cases reach the screen as id 0.
        val id = arguments?.getLong("id") ?: 0L
        val navHostController = navController
        // Going back pops this destination.
        PlaylistDetailScreen(appViewModel, id) {
            navHostController.popBackStack()
        }
    }
}
