/*
 * Sort choices for online playlists, each paired with the label shown for it.
 */
package com.cydario.music.ui.screens

internal enum class OnlinePlaylistSort(val label: String) {
    Default("网易云顺序"), Title("名称"), Creator("创建者"), TrackCount("歌曲数量")
}
