package com.cydario.music.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Pairs a display name with an icon, and equality compares both.
 */
private data class OutputInfo(val name: String, val icon: ImageVector)
