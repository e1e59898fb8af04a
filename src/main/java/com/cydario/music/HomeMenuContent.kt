package com.cydario.music

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BrightnessAuto
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.cydario.music.ui.AppViewModel
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.hazeEffect

/**
 * Theme-mode picker shown inside an animated menu; a selection writes through vm and dismisses via
 * showHomeMenu.
 */
private class HomeMenuContent(
    private val menuShape: RoundedCornerShape,
    private val hazeState: HazeState,
    private val glassStyle: HazeStyle,
    private val vm: AppViewModel,
    private val themeMode: State<String>,
    private val showHomeMenu: MutableState<Boolean>
) : @Composable AnimatedVisibilityScope.() -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // Clip comes before the haze and gradient so both stay inside menuShape; padding comes
        // last so it insets the rows without shrinking the border.
        Column(
            Modifier
                .width(188.dp)
                .clip(menuShape)
                .hazeEffect(hazeState, glassStyle)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.15f),
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.055f),
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.08f)
                        )
                    )
                )
                .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.16f), menuShape)
                .padding(6.dp)
        ) {
            // Each key is both what setThemeMode receives and what themeMode is compared to; a
            // mode string matching no key leaves every row unhighlighted and unchecked.
            listOf(
                Triple("system", "跟随系统", Icons.Rounded.BrightnessAuto),
                Triple("light", "日间模式", Icons.Rounded.LightMode),
                Triple("dark", "夜间模式", Icons.Rounded.DarkMode)
            ).forEach { (v, text, icon) ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(15.dp))
                        .background(
                            if (themeMode.value == v) {
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.13f)
                            } else {
                                // Unselected rows stay transparent so the glass backdrop shows
                                // through.
                                Color.Transparent
                            }
                        )
                        .clickable {
                            vm.setThemeMode(v)
                            // Any pick, including the mode already active, closes the menu.
                            showHomeMenu.value = false
                        }
                        .padding(horizontal = 13.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Decorative icon; the label text carries the meaning.
                    Icon(icon, null, tint = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.width(11.dp))
                    // The weight pushes the check mark to the trailing edge.
                    Text(text, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
                    if (themeMode.value == v) {
                        // The check mark repeats the highlight, so selection does not rest on
                        // colour alone.
                        Icon(Icons.Rounded.Check, null, tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }
}
