package com.cydario.music.ui.screens

/**
 * Added is declared first, so it leads entries, and each label is the shown text.
 */
internal enum class PlaylistTrackSort(val label: String) {
    Added("添加顺序"), Title("歌曲名称"), Artist("艺人"), Album("专辑/曲序")
}
