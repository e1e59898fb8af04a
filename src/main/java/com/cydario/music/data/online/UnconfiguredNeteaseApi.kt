/*
 * Implements NeteaseApi so that every call fails at once with a Configuration failure and never
 * reaches a network. Code that depends on NeteaseApi can still run and show an error when no real
 * client is set up. Each override returns the same kind of result, whatever its arguments, all
 * built by one helper. No state is kept, so calls may come in any order.
 */
package com.cydario.music.data.online

class UnconfiguredNeteaseApi : NeteaseApi {
    /**
     * Builds a new Failure on each call, with a message stating that the official API is not
     * configured.
     */
    private fun missing(): OnlineResult.Failure = OnlineResult.Failure(
        OnlineFailure.Configuration("网易云官方 API 尚未配置"),
    )

    /**
     * Even the connection check reports the Configuration failure rather than success.
     */
    override suspend fun checkConnection() = missing()
    override suspend fun account() = missing()
    /**
     * The login calls ignore their session id, phone and code arguments, so no session is created
     * and no code is sent.
     */
    override suspend fun createLoginSession() = missing()
    override suspend fun pollLogin(sessionId: String) = missing()
    override suspend fun sendSmsCode(phone: String, countryCode: String) = missing()
    override suspend fun loginWithSmsCode(phone: String, code: String, countryCode: String) =
        missing()
    /**
     * The search and paging calls return the failure for any query and any page number, including
     * 0 or negative values.
     */
    override suspend fun searchSongs(query: String, page: Int) = missing()
    override suspend fun searchAlbums(query: String, page: Int) = missing()
    override suspend fun searchArtists(query: String, page: Int) = missing()
    override suspend fun songDetail(songId: String) = missing()
    override suspend fun featuredSongs(page: Int) = missing()
    override suspend fun featuredPlaylists(page: Int) = missing()
    override suspend fun dailySongs() = missing()
    override suspend fun recommendedPlaylists() = missing()
    override suspend fun personalFm() = missing()
    override suspend fun likedSongs(page: Int) = missing()
    override suspend fun likedSongIds() = missing()
    /**
     * Write operations, such as liking a song, never take effect here.
     */
    override suspend fun setSongLiked(songId: String, liked: Boolean) = missing()
    override suspend fun recentSongs(page: Int) = missing()
    override suspend fun scrobble(songId: String, playedSeconds: Int) = missing()
    override suspend fun artistDetail(artistId: String) = missing()
    override suspend fun artistSongs(artistId: String, page: Int) = missing()
    override suspend fun albumDetail(albumId: String) = missing()
    override suspend fun subscribedAlbums(page: Int) = missing()
    override suspend fun setAlbumSubscribed(albumId: String, subscribed: Boolean) = missing()
    override suspend fun userPlaylists(page: Int) = missing()
    override suspend fun createPlaylist(name: String, isPublic: Boolean) = missing()
    /**
     * Playlist edits of any size, including an empty songIds list, get the same failure.
     */
    override suspend fun updatePlaylistTracks(
        playlistId: String,
        songIds: List<String>,
        add: Boolean,
    ) = missing()

    override suspend fun updatePlaylistInfo(
        playlistId: String,
        name: String,
        description: String,
    ) = missing()

    override suspend fun updatePlaylistCover(
        playlistId: String,
        imageBytes: ByteArray,
        mimeType: String,
    ) = missing()

    override suspend fun deletePlaylist(playlistId: String) = missing()
    override suspend fun setPlaylistSubscribed(playlistId: String, subscribed: Boolean) = missing()
    override suspend fun playlistSongs(playlistId: String, page: Int) = missing()
    override suspend fun playlistSongIds(playlistId: String) = missing()
    /**
     * Playback resolution yields no PlaybackGrant, so nothing can be played from this source.
     */
    override suspend fun resolvePlayback(songId: String, quality: OnlineAudioQuality) = missing()
    override suspend fun lyrics(songId: String) = missing()
    /**
     * Every listen-together call fails the same way, including heartbeats and play commands with
     * their sequence numbers.
     */
    override suspend fun listenTogetherCreate() = missing()
    override suspend fun listenTogetherRoomCheck(roomId: String) = missing()
    override suspend fun listenTogetherAccept(roomId: String, inviterId: String) = missing()
    override suspend fun listenTogetherPlaylist(roomId: String) = missing()
    override suspend fun listenTogetherReplacePlaylist(
        roomId: String,
        songIds: List<String>,
        version: Long,
    ) = missing()
    override suspend fun listenTogetherStatus() = missing()
    override suspend fun listenTogetherHeartbeat(
        roomId: String,
        songId: String,
        playing: Boolean,
        progressMs: Long,
    ) = missing()

    override suspend fun listenTogetherPlayCommand(
        roomId: String,
        songId: String,
        formerSongId: String,
        playing: Boolean,
        progressMs: Long,
        clientSeq: Long,
    ) = missing()

    override suspend fun listenTogetherEnd(roomId: String) = missing()

    /**
     * Logout also fails rather than reporting success.
     */
    override suspend fun logout() = missing()
}
