/*
 * Resolves an artist id to an artwork URL by fetching the artist detail from vm.neteaseRepo.
 */
package com.cydario.music.ui.screens

import com.cydario.music.data.online.OnlineResult
import com.cydario.music.ui.AppViewModel

private class ArtistArtworkLoader(
    private val vm: AppViewModel,
) : suspend (String) -> String? {
    override suspend fun invoke(artistId: String): String? {
        // Any result other than OnlineResult.Success gives null.
        return (vm.neteaseRepo.artistDetail(artistId) as? OnlineResult.Success)?.value?.artist?.artworkUrl
    }
}
