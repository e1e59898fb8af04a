package com.cydario.music

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.screens.FolderTracksScreen

// Folder tracks destination content; the folder comes URL-encoded in the "folder" argument.
internal class MainActivityKtAppRootFolderTracks(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {

    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val appViewModel = vm
        val arguments = entry.arguments
        // Missing arguments or key give an empty string, so the screen always receives a non-null
        // folder; Uri.decode reverses the URL encoding.
        val str = Uri.decode(arguments?.getString("folder") ?: "")
        val navHostController = navController
        // Going back pops this destination.
        FolderTracksScreen(appViewModel, str) {
            navHostController.popBackStack()
        }
    }
}
