/*
 * Sort choices for the library, each paired with the label shown for it.
 */
package com.cydario.music.ui.screens

internal enum class LibrarySort(val label: String) {
    Title("名称"), Artist("艺人"), Album("专辑"), DateAdded("添加时间"), Year("年份"), Duration("时长")
}
