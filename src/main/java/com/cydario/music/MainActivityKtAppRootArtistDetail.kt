package com.cydario.music

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.cydario.music.ui.AppViewModel
import com.cydario.music.ui.screens.ArtistDetailScreen

// Artist detail destination content; the artist name comes URL-encoded in the "artist" argument.
internal class MainActivityKtAppRootArtistDetail(
    private val vm: AppViewModel,
    private val navController: NavHostController
) {

    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val appViewModel = vm
        val arguments = entry.arguments
        // Missing arguments or key give an empty string, so the screen always receives a non-null
        // name; Uri.decode reverses the URL encoding.
        val str = Uri.decode(arguments?.getString("artist") ?: "")
        val navHostController = navController
        // Going back pops this destination.
        ArtistDetailScreen(appViewModel, str) {
            navHostController.popBackStack()
        }
    }
}
