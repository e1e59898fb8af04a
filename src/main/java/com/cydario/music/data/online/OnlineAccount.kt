/*
 * Immutable profile of an online user account, where avatarUrl may be null.
 */
package com.cydario.music.data.online

data class OnlineAccount(
    val userId: String,
    val nickname: String,
    val avatarUrl: String?,
    val vipType: Int
)
