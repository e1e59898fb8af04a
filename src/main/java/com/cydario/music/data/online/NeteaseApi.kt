/*
 * Declares every online music operation the client uses as a suspend function returning
 * OnlineResult, so each caller must unwrap success or failure. Sign-in comes in two flows:
 * sendSmsCode then loginWithSmsCode, or createLoginSession then repeated pollLogin with its
 * session id. Listing calls take a page number and return OnlinePage. Listen-together calls share
 * a room id obtained from listenTogetherCreate, listenTogetherStatus, listenTogetherRoomCheck or
 * listenTogetherAccept.
 */
package com.cydario.music.data.online

/** Narrow abstraction over the Netease Cloud Music capability required by the client. */
interface NeteaseApi {
    /** Success carries null when nobody is signed in. */
    suspend fun account(): OnlineResult<OnlineAccount?>

    /**
     * First SMS step; the same phone and country code go to loginWithSmsCode with the received
     * code.
     */
    suspend fun sendSmsCode(phone: String, countryCode: String): OnlineResult<Unit>

    suspend fun loginWithSmsCode(
        phone: String,
        code: String,
        countryCode: String,
    ): OnlineResult<OnlineAccount>

    /**
     * Starts QR sign-in; the returned sessionId is the argument pollLogin expects.
     */
    suspend fun createLoginSession(): OnlineResult<LoginSession>

    /**
     * Called repeatedly with one session id; each call reports that session's current
     * OnlineLoginState.
     */
    suspend fun pollLogin(sessionId: String): OnlineResult<OnlineLoginState>

    suspend fun logout(): OnlineResult<Unit>

    suspend fun searchSongs(query: String, page: Int): OnlineResult<OnlinePage<NeteaseSong>>

    suspend fun songDetail(songId: String): OnlineResult<NeteaseSong>

    suspend fun lyrics(songId: String): OnlineResult<OnlineLyrics>

    /**
     * The quality argument chooses which stream the PlaybackGrant describes for the song.
     */
    suspend fun resolvePlayback(
        songId: String,
        quality: OnlineAudioQuality,
    ): OnlineResult<PlaybackGrant>

    suspend fun dailySongs(): OnlineResult<List<NeteaseSong>>

    suspend fun recommendedPlaylists(): OnlineResult<List<NeteasePlaylist>>

    suspend fun personalFm(): OnlineResult<List<NeteaseSong>>

    suspend fun featuredSongs(page: Int): OnlineResult<OnlinePage<NeteaseSong>>

    suspend fun featuredPlaylists(page: Int): OnlineResult<OnlinePage<NeteasePlaylist>>

    /**
     * Reports this client's current song, play state and position in milliseconds for the room.
     */
    suspend fun listenTogetherHeartbeat(
        roomId: String,
        songId: String,
        playing: Boolean,
        progressMs: Long,
    ): OnlineResult<Unit>

    suspend fun listenTogetherCreate(): OnlineResult<NeteaseListenTogetherRoom>

    /**
     * Success may carry null, unlike listenTogetherCreate, whose room is never null.
     */
    suspend fun listenTogetherStatus(): OnlineResult<NeteaseListenTogetherRoom?>

    /**
     * Like listenTogetherStatus, success may carry null instead of a room.
     */
    suspend fun listenTogetherRoomCheck(roomId: String): OnlineResult<NeteaseListenTogetherRoom?>

    suspend fun listenTogetherAccept(roomId: String, inviterId: String): OnlineResult<NeteaseListenTogetherRoom>

    suspend fun listenTogetherEnd(roomId: String): OnlineResult<Unit>

    /**
     * Carries both the new and the previous song id, plus a caller-supplied sequence number for
     * each command.
     */
    suspend fun listenTogetherPlayCommand(
        roomId: String,
        songId: String,
        formerSongId: String,
        playing: Boolean,
        progressMs: Long,
        clientSeq: Long,
    ): OnlineResult<Unit>

    suspend fun listenTogetherPlaylist(roomId: String): OnlineResult<List<NeteaseSong>>

    /**
     * Replaces the room's whole list with songIds; version travels with the list.
     */
    suspend fun listenTogetherReplacePlaylist(
        roomId: String,
        songIds: List<String>,
        version: Long,
    ): OnlineResult<Unit>

    suspend fun recentSongs(page: Int): OnlineResult<OnlinePage<NeteaseSong>>

    suspend fun userPlaylists(page: Int): OnlineResult<OnlinePage<NeteasePlaylist>>

    suspend fun playlistSongs(
        playlistId: String,
        page: Int,
    ): OnlineResult<OnlinePage<NeteaseSong>>

    /**
     * Returns only ids as a Set, so repeated ids collapse to one.
     */
    suspend fun playlistSongIds(playlistId: String): OnlineResult<Set<String>>

    suspend fun likedSongs(page: Int): OnlineResult<OnlinePage<NeteaseSong>>

    /**
     * Set of ids, suited to quick liked checks without paging through likedSongs.
     */
    suspend fun likedSongIds(): OnlineResult<Set<String>>

    suspend fun createPlaylist(
        name: String,
        isPublic: Boolean,
    ): OnlineResult<NeteasePlaylist>

    suspend fun deletePlaylist(playlistId: String): OnlineResult<Unit>

    suspend fun updatePlaylistInfo(
        playlistId: String,
        name: String,
        description: String,
    ): OnlineResult<Unit>

    /**
     * Success may carry null instead of a cover string.
     */
    suspend fun updatePlaylistCover(
        playlistId: String,
        imageBytes: ByteArray,
        mimeType: String,
    ): OnlineResult<String?>

    /**
     * liked true marks the song, false clears the mark.
     */
    suspend fun setSongLiked(
        songId: String,
        liked: Boolean,
    ): OnlineResult<Unit>

    /**
     * One call either adds or removes every id in songIds, chosen by add.
     */
    suspend fun updatePlaylistTracks(
        playlistId: String,
        songIds: List<String>,
        add: Boolean,
    ): OnlineResult<Unit>

    /**
     * subscribed true subscribes, false unsubscribes.
     */
    suspend fun setPlaylistSubscribed(
        playlistId: String,
        subscribed: Boolean,
    ): OnlineResult<Unit>

    suspend fun searchAlbums(query: String, page: Int): OnlineResult<OnlinePage<NeteaseAlbum>>

    suspend fun subscribedAlbums(page: Int): OnlineResult<OnlinePage<NeteaseAlbum>>

    suspend fun albumDetail(albumId: String): OnlineResult<NeteaseAlbumDetail>

    suspend fun setAlbumSubscribed(
        albumId: String,
        subscribed: Boolean,
    ): OnlineResult<Unit>

    suspend fun searchArtists(query: String, page: Int): OnlineResult<OnlinePage<NeteaseArtist>>

    suspend fun artistDetail(artistId: String): OnlineResult<NeteaseArtistDetail>

    suspend fun artistSongs(
        artistId: String,
        page: Int,
    ): OnlineResult<OnlinePage<NeteaseSong>>

    /**
     * Played time is sent as whole seconds.
     */
    suspend fun scrobble(songId: String, playedSeconds: Int): OnlineResult<Unit>

    suspend fun checkConnection(): OnlineResult<String>
}
