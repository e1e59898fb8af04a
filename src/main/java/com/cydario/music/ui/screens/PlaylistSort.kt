package com.cydario.music.ui.screens

/**
 * Newest is declared first, so it leads entries ahead of Title.
 */
internal enum class PlaylistSort(val label: String) {
    Newest("创建时间"), Title("名称")
}
