/*
 * Builds one dark and one light Material 3 color scheme around two violet accents and wraps
 * content in MaterialTheme with one of them. CydarioTheme picks the dark scheme when darkTheme is
 * true, and by default darkTheme follows the system setting. Color roles not listed here keep the
 * defaults that darkColorScheme and lightColorScheme supply.
 */
package com.cydario.music.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Shared by both schemes: the lighter violet is the dark primary, and the deep violet is the light
 * primary and the dark primary container.
 */
private val CydarioViolet = Color(0xFF9B86FF)
private val CydarioVioletDeep = Color(0xFF4F32C9)

private val DarkColors: ColorScheme = darkColorScheme(
    primary = CydarioViolet,
    onPrimary = Color(0xFF1D075F),
    primaryContainer = CydarioVioletDeep,
    onPrimaryContainer = Color(0xFFF0EBFF),
    secondary = Color(0xFFC4B5FF),
    tertiary = Color(0xFFC7B8FF),
    background = Color(0xFF0B0B0D),
    onBackground = Color(0xFFF8F8F8),
    surface = Color(0xFF111114),
    onSurface = Color(0xFFF8F8F8),
    surfaceVariant = Color(0xFF2A2A2E),
    onSurfaceVariant = Color(0xFFC7C7CC),
    outline = Color(0xFF8E8E93)
)

private val LightColors: ColorScheme = lightColorScheme(
    primary = CydarioVioletDeep,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE8E0FF),
    onPrimaryContainer = Color(0xFF24115F),
    secondary = Color(0xFF6548C7),
    tertiary = Color(0xFF66558F),
    background = Color(0xFFFAFAFA),
    onBackground = Color(0xFF111111),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF111111),
    surfaceVariant = Color(0xFFF1F1F4),
    onSurfaceVariant = Color(0xFF5F5F66),
    outline = Color(0xFF8E8E93)
)

/**
 * The default argument is read during composition, so callers can force either scheme by passing
 * darkTheme explicitly.
 */
@Composable
fun CydarioTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}
