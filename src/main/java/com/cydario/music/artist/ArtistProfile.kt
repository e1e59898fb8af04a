/*
 * Holds an artist's name, optional avatar, introduction text and data source.
 */
package com.cydario.music.artist

data class ArtistProfile(
    val name: String,
    val avatarUrl: String?,    // 头像图
    val introduction: String,  // 简介段落
    val source: String,        // 数据来源
)
