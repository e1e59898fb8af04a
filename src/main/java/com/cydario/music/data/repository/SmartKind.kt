/*
 * Kinds of smart list, each carrying its display label.
 */
package com.cydario.music.data.repository

/** 支持的智能歌单种类。 */
enum class SmartKind(val label: String) {
    RecentlyAdded("最近添加"),
    RecentlyPlayed("最近播放"),
    MostPlayed("最常播放"),
    Favorites("我的收藏"),
    TopRated("高分歌曲(≥4星)"),
}
