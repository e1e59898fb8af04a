package com.cydario.music.data.online

/** 在线列表通用分页容器。 */
data class OnlinePage<T>(
    val items: List<T>,
    val page: Int,
    val hasMore: Boolean,
)
