/*
 * Replaces the room's shared list in one request, sending the same ID list as both the display
 * list and the random list.
 */
package com.cydario.music.data.online

suspend fun EnhancedNeteaseApi.listenTogetherReplacePlaylist(
    songIds: List<String>, roomId: String, version: Long
) {
    // Keeps only positive numeric IDs, in first-seen order: ["3","x","-1","3","9"] becomes "3,9".
    val ids = songIds.mapNotNull { it.toLongOrNull() }.filter { it > 0 }.distinct().joinToString(",")
    get(
        "/listentogether/sync/list/command",
        mapOf(
            "roomId" to roomId,
            "commandType" to "REPLACE",
            "userId" to currentUserId(),
            "version" to version.coerceAtLeast(1L).toString(),
            "playMode" to "ORDER_LOOP",
            "displayList" to ids,
            "randomList" to ids,
            "timestamp" to System.currentTimeMillis().toString()
        )
    )
}
