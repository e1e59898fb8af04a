/*
 * Creates a playlist for the current account by sending the name, privacy flag and type through
 * get, then builds a NeteasePlaylist from the returned "playlist" object. If that object is
 * missing, an ApiException with the response code is thrown instead.
 */
package com.cydario.music.data.online

/**
 * 创建一个新歌单
 * @param name 歌单名称
 * @param private 是否为隐私歌单
 * @return 创建成功后返回的 NeteasePlaylist 对象
 */
suspend fun EnhancedNeteaseApi.createPlaylist(
    name: String,
    private: Boolean
): NeteasePlaylist {
    // Blank names are rejected with code 400 before any request is sent.
    if (name.isBlank()) {
        throw EnhancedNeteaseApi.ApiException(400, "歌单名称不能为空")
    }

    val params = mapOf(
        "name" to name,
        "privacy" to if (private) "10" else "0", // 10 代表隐私歌单
        "type" to "NORMAL",
        "timestamp" to System.currentTimeMillis().toString()
    )

    // 请求 /playlist/create 接口
    val root = get("/playlist/create", params)
    val playlistObj = root.optJSONObject("playlist")

    if (playlistObj != null) {
        // optLong yields 0 when "id" is absent, so a malformed object gives id "0" rather than
        // failing; a blank returned name falls back to the requested one.
        val newPlaylistId = playlistObj.optLong("id").toString()
        val playlistName = playlistObj.optString("name").ifBlank { name }
        
        return NeteasePlaylist(
            id = newPlaylistId,
            name = playlistName,
            artworkUrl = playlistObj.optString("coverImgUrl").takeIf { it.startsWith("http") },
            trackCount = playlistObj.optInt("trackCount"),
            creator = playlistObj.optJSONObject("creator")?.optString("nickname")?.takeIf { it.isNotBlank() },
            editable = true, // 自己创建的歌单
            description = playlistObj.optString("description")
        )
    } else {
        throw EnhancedNeteaseApi.ApiException(root.optInt("code"), "创建成功但没有返回歌单信息")
    }
}
