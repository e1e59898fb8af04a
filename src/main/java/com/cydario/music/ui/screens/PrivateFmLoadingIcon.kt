/*
 * Shows a progress spinner while `loading` is true, otherwise a radio icon tinted with the theme's
 * primary color. Both branches use 12dp padding, so the 28dp spinner and the 30dp icon take nearly
 * the same space. The flag is fixed at construction.
 */
package com.cydario.music.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class PrivateFmLoadingIcon(
    private val loading: Boolean
) {
    @Composable
    operator fun invoke() {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(12.dp)
                    .size(28.dp)
            )
        } else {
            // A null content description leaves this icon without a spoken label for accessibility
            // services.
            Icon(
                Icons.Rounded.Radio,
                contentDescription = null,
                modifier = Modifier
                    .padding(12.dp)
                    .size(30.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}
