/*
 * Enumerates four launcher icon styles, each bundling a string key, a display label, an alias
 * name, a foreground drawable resource and an opaque background color, so a caller that picks one
 * entry can read all of its values together.
 */
package com.cydario.music.util

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.cydario.music.R

/**
 * Background colors are written as 0xAARRGGBB literals and converted with toInt(), because with
 * alpha FF they exceed Int's positive range.
 */
enum class LauncherIconStyle(
    val key: String,
    val label: String,
    val aliasName: String,
    @DrawableRes val foregroundRes: Int,
    @ColorInt val backgroundColor: Int
) {
    Petal(
        key = "petal",
        label = "堇花",
        aliasName = "MainActivity",
        foregroundRes = R.drawable.ic_launcher_petal_foreground,
        backgroundColor = 0xFF4F32C9.toInt()
    ),
    Prism(
        key = "prism",
        label = "紫晶流线",
        aliasName = "LauncherPrismActivity",
        foregroundRes = R.drawable.ic_launcher_foreground,
        backgroundColor = 0xFF6548E8.toInt()
    ),
    Disc(
        key = "disc",
        label = "夜紫唱片",
        aliasName = "LauncherDiscActivity",
        foregroundRes = R.drawable.ic_launcher_disc_foreground,
        backgroundColor = 0xFF241642.toInt()
    ),
    Spectrum(
        key = "spectrum",
        label = "紫域光谱",
        aliasName = "LauncherSpectrumActivity",
        foregroundRes = R.drawable.ic_launcher_spectrum_foreground,
        backgroundColor = 0xFF4D2A83.toInt()
    )
}
