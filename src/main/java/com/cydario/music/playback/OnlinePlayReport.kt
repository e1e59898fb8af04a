package com.cydario.music.playback

import androidx.media3.common.Player
import com.cydario.music.ServiceLocator
import com.cydario.music.data.model.MediaSource
import com.cydario.music.data.model.PlayableItem
import com.cydario.music.data.online.NeteaseSong
import kotlinx.coroutines.launch

/** An online song that starts playing goes to the front of the account's local recent list. */
internal fun recordOnlineSong(item: PlayableItem) {
    if (item.source != MediaSource.Netease || item.sourceId.isBlank()) return
    ServiceLocator.neteaseRepository.recordRecentSong(
        NeteaseSong(item.sourceId, item.title, item.artist, item.album, item.durationMs, item.artworkUri, true, false, item.sourceArtistId, item.sourceAlbumId, item.sourceArtists)
    )
}

/** The online song just left is reported to the server's recent-play list with the seconds played. */
internal fun reportOnlinePlay(old: Player.PositionInfo) {
    val extras = old.mediaItem?.mediaMetadata?.extras ?: return
    val songId = extras.getString("source_id")
    if (MediaSource.fromKey(extras.getString("media_source")) != MediaSource.Netease || songId.isNullOrBlank()) return
    ServiceLocator.scope.launch { ServiceLocator.neteaseRepository.syncRecentPlayback(songId, (old.positionMs / 1000).toInt()) }
}
