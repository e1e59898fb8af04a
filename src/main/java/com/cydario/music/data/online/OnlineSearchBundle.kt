package com.cydario.music.data.online

/** 聚合搜索结果，按分类分别保存各自的结果。 */
data class OnlineSearchBundle(
    val songs: OnlineResult<OnlinePage<NeteaseSong>>,
    val artists: OnlineResult<OnlinePage<NeteaseArtist>>,
    val albums: OnlineResult<OnlinePage<NeteaseAlbum>>,
)
