/*
 * Fetches the artist detail for the given id from vm.neteaseRepo and returns its artwork URL.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.online.OnlineResult
import com.cydario.music.ui.AppViewModel

private class ArtistArtworkLoaderAlt(
    private val vm: AppViewModel,
) : suspend (String) -> String? {
    override suspend fun invoke(artistId: String): String? {
        // A result that is not OnlineResult.Success maps to null instead of an error.
        return (vm.neteaseRepo.artistDetail(artistId) as? OnlineResult.Success)?.value?.artist?.artworkUrl
    }
}
