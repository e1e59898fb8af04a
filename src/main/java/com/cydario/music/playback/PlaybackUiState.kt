package com.cydario.music.playback

import com.cydario.music.data.model.MediaSource
import com.cydario.music.data.model.SourceArtist
import com.cydario.music.data.model.Track
import com.cydario.music.data.online.OnlineAudioQuality

/**
 * Snapshot of the current playback, broadcast to the UI.
 *
 * [currentTrack] is the full [Track] of the item being played, so fields that
 * are not part of the player's media metadata stay available to the UI.
 */
data class PlaybackUiState(
    val connected: Boolean = false,
    val isPlaying: Boolean = false,
    val currentTrack: Track? = null,
    /** Current visible queue. */
    val queue: List<Track> = emptyList(),
    /** Source id for each visible queue item. */
    val queueSourceIds: List<String?> = emptyList(),
    /** Player media item index for each visible queue item. */
    val queueMediaIndices: List<Int> = emptyList(),
    /** Playlist queue available for the current track. */
    val playlistQueue: List<Track> = emptyList(),
    val playlistQueueSourceIds: List<String?> = emptyList(),
    val playlistCurrentIndex: Int = 0,
    /** Current media item index in the player timeline. */
    val currentIndex: Int = 0,
    /** Index of the current item in [queue]. */
    val currentQueueIndex: Int = 0,
    /** Current playback queue name. Empty when there is no active queue. */
    val queueName: String = "",
    /** Collection the current queue was built from; null when unknown. */
    val queueCollection: PlaybackQueueCollection? = null,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val shuffle: Boolean = false,
    val repeat: Int = 0,
    /** Playback speed multiplier (1.0 = normal). */
    val speed: Float = 1f,
    /** App-wide volume multiplier (1.0 = full). */
    val appVolume: Float = 1f,
    /** Whether the current track is a favorite. */
    val favorite: Boolean = false,
    /** Rating for the current track, 0 when unrated. */
    val rating: Int = 0,
    /** Which kind of source the current track came from. */
    val mediaSource: MediaSource = MediaSource.Local,
    /** Currently effective online quality. */
    val onlineQuality: OnlineAudioQuality = OnlineAudioQuality.ExHigh,
    /** Whether [onlineQuality] has been resolved for the current track. */
    val onlineQualityResolved: Boolean = false,
    /** Online song id of the current item; null for non-online items. */
    val onlineSongId: String? = null,
    /** Key of the currently prepared item. */
    val currentMediaKey: String? = null,
    /** Online artist id of the current prepared item. */
    val onlineArtistId: String? = null,
    /** Online album id of the current prepared item. */
    val onlineAlbumId: String? = null,
    /** Linked artist list for the current prepared item. */
    val onlineArtists: List<SourceArtist> = emptyList(),
)
