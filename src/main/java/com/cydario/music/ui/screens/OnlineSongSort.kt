/*
 * Sort choices for online songs, each paired with the label shown for it.
 */
package com.cydario.music.ui.screens

internal enum class OnlineSongSort(val label: String) {
    Default("网易云顺序"), Title("名称"), Artist("艺人"), Album("专辑"), Duration("时长")
}
