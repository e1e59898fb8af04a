package com.cydario.music

import android.content.res.Configuration
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cydario.music.ui.navigation.Route

private val sidebarRoutes = tabRoutes

@Composable
private fun AppleMusicSidebar(currentRoute: String?, onNavigate: (Route) -> Unit) {
    val config = LocalConfiguration.current
    // Short landscape screens get tighter vertical spacing.
    val compact = config.orientation == Configuration.ORIENTATION_LANDSCAPE &&
        config.screenHeightDp < 420
    NavigationRail(
        modifier = Modifier
            .width(96.dp)
            .fillMaxHeight(),
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        // Compact mode shrinks the space above the first item from 48dp (12 + 18 + 18) to 14dp (2
        // + 6 + 6).
        Spacer(Modifier.height(if (compact) 2.dp else 12.dp))
        Text(
            "Cydario",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(vertical = if (compact) 6.dp else 18.dp),
        )
        // Items follow tabRoutes order, and an item is highlighted only when its route string
        // equals currentRoute, so a null currentRoute highlights none.
        sidebarRoutes.forEach { route ->
            NavigationRailItem(
                selected = currentRoute == route.route,
                onClick = { onNavigate(route) },
                icon = {
                    val icon = containerOf(route)
                    if (icon is Int) {
                        // The content description is null because the label already names the
                        // item.
                        Icon(painterResource(icon), null, modifier = Modifier.size(24.dp))
                    } else {
                        // Any non-Int icon must be an ImageVector, or this cast throws
                        // ClassCastException at composition time.
                        Icon(icon as androidx.compose.ui.graphics.vector.ImageVector, null, modifier = Modifier.size(24.dp))
                    }
                },
                label = { Text(route.label) },
            )
        }
    }
}
