/*
 * Runs the app's media session around one ExoPlayer. Controllers send standard player commands
 * plus the custom actions of AppCommands, and handleCommand turns those into queue, timer, volume,
 * rating and favorite changes. toMediaItem builds player items from PlayableItem and records each
 * one in queueItems, so saveQueue can write back exactly what the player holds; no save happens
 * until restoreQueue has run. Online song URIs stay symbolic until the loading thread opens them
 * through resolveOnline. A main-thread loop feeds the spectrum visualizer and drives AutoMix,
 * which probes the next item on a second silent player, crossfades into it, then seeks the main
 * player to match.
 */
package com.cydario.music.playback

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.HeartRating
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.StarRating
import androidx.media3.common.TrackSelectionParameters.AudioOffloadPreferences
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.PlayerMessage
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.cydario.music.MediaEntryActivity
import com.cydario.music.ServiceLocator
import com.cydario.music.data.model.MediaSource
import com.cydario.music.data.model.PlayableItem
import com.cydario.music.data.model.QueueEntity
import com.cydario.music.data.model.QueueSlots
import com.cydario.music.data.model.Track
import com.cydario.music.data.online.OnlineAudioQuality
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.util.PlayableItemJson
import com.cydario.music.util.Prefs
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * AutoMix starts its crossfade once the time left is at most the plan's overlap plus this lead:
 * with an 8,000 ms overlap, the fade begins with 9,300 ms left.
 */
private const val AUTOMIX_HANDOFF_LEAD_MS = 1_300L
private const val AUTOMIX_HANDOFF_MS = 560L
/**
 * Tracks shorter than this, or of unknown duration, are never mixed.
 */
private const val AUTOMIX_MIN_DURATION_MS = 1_500L
/**
 * The next item is loaded and probed on the deck only within this many milliseconds of the current
 * track's end.
 */
private const val AUTOMIX_PRELOAD_WINDOW_MS = 24_000L
/**
 * Upper bound on the silent probe run in autoMixProbe.
 */
private const val AUTOMIX_PROBE_MS = 5_500L
/**
 * While a fade runs, the main player hands over to the deck when the fade completes or when at
 * most this much of the outgoing track is left.
 */
private const val AUTOMIX_PROMOTION_GUARD_MS = 180L
private const val SEEK_END_GUARD_MS = 80L
private const val SEEK_MIN_ADVANCE_MS = 120L
private const val SEEK_RECOVERY_COOLDOWN_MS = 1_000L
private const val SEEK_STALL_CHECK_MS = 800L
private const val SEEK_STALL_CONFIRM_MS = 400L
private const val SPECTRUM_CLOCK_REANCHOR_THRESHOLD_US = 40_000L
private const val SPECTRUM_SEEK_BLEND_MS = 192L
private const val SPECTRUM_SEEK_SETTLE_MS = 96L
private const val SPECTRUM_TRACK_FADE_IN_MS = 150L
private const val SPECTRUM_TRACK_FADE_OUT_MS = 96L
private const val SPECTRUM_TRACK_HANDOFF_WINDOW_MS = 600L
/**
 * Online items carry URIs with this prefix followed by the song id; resolveOnline and
 * SET_ONLINE_QUALITY both recognise online items by it.
 */
private const val ONLINE_SONG_PREFIX = "cydario://netease/song/"

/**
 * The media session and its ExoPlayer. PlaybackController (and the media notification) drive it
 * through player commands and the custom commands of [AppCommands]. Items keep their
 * PlayableItem.mediaKey as mediaId; online items keep their cydario:// URI and are resolved to a
 * stream only when the player opens them.
 */
class PlaybackService : MediaSessionService() {
    /**
     * Null before onCreate and after onDestroy. The top-level helpers sleepTimer and autoMixProbe
     * reach the player through this property.
     */
    var player: ExoPlayer? = null
        private set
    private var session: MediaSession? = null
    /**
     * Jobs run on the main thread, where the player is used, and SupervisorJob keeps one failing
     * job from cancelling the rest. onDestroy cancels the whole scope, which also ends the
     * audio-chain loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Pauses when the current item ends; the player does the pausing. */
    var sleepAtEndOfTrack = false
        set(value) {
            // The flag is mirrored into the player at once. onPlayWhenReadyChanged clears it after
            // the end-of-item pause has fired.
            field = value
            player?.pauseAtEndOfMediaItems = value
        }
    /**
     * The single running minute timer. Every SLEEP_TIMER command cancels it before deciding
     * whether to start a new one.
     */
    private var sleepJob: Job? = null
    /**
     * Only the latest transition's delayed notification refresh survives, so rapid skips leave one
     * refresh pending.
     */
    private var notificationJob: Job? = null

    // The audio chain feeds and reads these.
    internal val spectrumTimeline = SpectrumTimeline()
    /**
     * Reports the presentation time of the audio actually being output. audioChainTick samples the
     * timeline at that time, or at the player position when it reports C.TIME_UNSET.
     */
    private val spectrumClock = SpectrumOutputClock()
    /**
     * Handed to the main player's renderers; its analysis describes the outgoing track when
     * AutoMix plans a fade.
     */
    private val autoMixOutgoingAnalyzer = AutoMixAnalyzer()
    /**
     * A second ExoPlayer, created at the first preload and reused for every later next item;
     * onDestroy releases it.
     */
    private var autoMixDeck: ExoPlayer? = null
    /**
     * Non-null only while a crossfade runs. Together with autoMixStartMs it gives the fade's
     * progress.
     */
    private var autoMixPlan: AutoMixPlan? = null
    private var autoMixStartMs = 0L
    /**
     * Read when the player is built. A mode that bypasses DSP turns off both ReplayGain and
     * AutoMix.
     */
    private var outputMode = AudioOutputMode.Auto
    /**
     * Index of the next item the deck has loaded, or C.INDEX_UNSET. autoMixProbe compares it to
     * its own target to notice when a newer preload has superseded it.
     */
    var autoMixPreparedIndex = C.INDEX_UNSET
    val autoMixFeatureStore by lazy { AutoMixFeatureStore(this) }
    /**
     * Handed to the deck's renderers, so it analyses the incoming track.
     */
    internal val autoMixIncomingAnalyzer = AutoMixAnalyzer()
    /**
     * Set by autoMixProbe once the incoming features are stored; no plan is made before that.
     */
    var autoMixProbeComplete = false

    /** The PlayableItem behind each mediaId, so the queue can be saved as it stands in the player. */
    private val queueItems = mutableMapOf<String, PlayableItem>()
    /**
     * Slot the queue is saved under. PLAY_QUEUE sets it from its arguments, and restoreQueue sets
     * it from the restored slot.
     */
    private var queueSlot = QueueSlots.LOCAL
    private var queueName = ""
    /**
     * Also stored in Prefs per slot, so restoreQueue can bring it back with the queue.
     */
    private var queueCollection: String? = null
    // Nothing is saved before the saved queue has been restored, so an early stop keeps it.
    private var queueRestored = false
    /**
     * mediaId that was last counted as a play. Transitions other than playlist changes reset it,
     * so a repeat of the same item counts again.
     */
    private var lastCountedMediaId: String? = null
    private var abLoopMessage: PlayerMessage? = null
    /**
     * Track id the A-B loop was set for; onMediaItemTransition drops the loop when the new item's
     * track_id differs.
     */
    private var abLoopTrackId = -1L
    // Consecutive adds while the same item is current land one after another, as in the controller.
    private var addAnchorMediaId: String? = null
    /**
     * Adds made while the current item stays the same go one after another: with the current item
     * at index 4, the first add goes to 5, the second to 6, and the third to 7.
     */
    private var addCount = 0
    /**
     * A 0..1 multiplier, applied on top of ReplayGain in applyVolume and on top of the fade levels
     * during AutoMix.
     */
    private var appVolume = 1f
    /**
     * When false, removing the app's task pauses playback and stops the service.
     */
    private var backgroundPlayback = false
    // A ReplayGain mode change reaches the playing track at once.
    private val replayGainListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> if (key == "rg_mode") applyVolume() }
    /**
     * resolveOnline reads this on the loading thread while commands write it on the main thread.
     */
    @Volatile private var onlineQuality = OnlineAudioQuality.ExHigh

    private val playerListener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val exoPlayer = player ?: return
            val id = mediaItem?.mediaId ?: return
            val extras = mediaItem.mediaMetadata.extras
            // An A-B loop belongs to one track.
            if (abLoopMessage != null && extras?.getLong("track_id", -1L) != abLoopTrackId) setAbLoop(false, 0L, 0L, -1L)
            // A replaced item (new metadata) is not a new play; a repeat or a skip is.
            if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) lastCountedMediaId = null
            // ReplayGain depends on the current track, so the volume is recomputed on every item
            // change.
            applyVolume()
            ServiceLocator.visualizer.beginTrackSpectrumHandoff(SPECTRUM_TRACK_FADE_OUT_MS, SPECTRUM_TRACK_FADE_IN_MS)
            // Counts a play when an item becomes current while playback is already running.
            countPlay()
            val songId = extras?.getString("source_id")
            // Only online items with a song id fetch their liked flag; they fetch lyrics only when
            // the item carries none.
            if (MediaSource.fromKey(extras?.getString("media_source")) == MediaSource.Netease && !songId.isNullOrBlank()) {
                loadOnlineDetails(id, songId, extras.getString("lyrics") == null)
                queueItems[id]?.let(::recordOnlineSong)
            }
            notificationJob?.cancel()
            // The notification is refreshed after a delay, and any refresh still pending from an
            // earlier transition is cancelled first.
            notificationJob = scope.launch { refreshNotificationAfterDelay(this@PlaybackService, id) }
        }

        // Audio effects follow the player's audio session id whenever it changes.
        override fun onAudioSessionIdChanged(audioSessionId: Int) = ServiceLocator.audioEffects.attach(audioSessionId)

        override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
            // Reports the play of the item being left: on any change of mediaId, and on an
            // automatic transition, which also covers repeat-one loops where the mediaId stays the
            // same.
            if (old.mediaItem?.mediaId != new.mediaItem?.mediaId || reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) reportOnlinePlay(old)
            if (reason != Player.DISCONTINUITY_REASON_SEEK) return
            // The timeline is cleared but the display is kept, so the visualizer settles and
            // blends into the new position instead of blanking.
            resetSpectrumTimeline(false)
            ServiceLocator.visualizer.beginSpectrumTransition(SPECTRUM_SEEK_SETTLE_MS, SPECTRUM_SEEK_BLEND_MS)
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // The end-of-item pause uses up the sleep flag; the setter also clears
            // pauseAtEndOfMediaItems, so the next play is normal.
            if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) sleepAtEndOfTrack = false
            // Also counts a play when playback starts on an item that is already current.
            countPlay()
        }

        override fun onEvents(player: Player, events: Player.Events) {
            if (events.containsAny(Player.EVENT_TIMELINE_CHANGED, Player.EVENT_MEDIA_ITEM_TRANSITION, Player.EVENT_IS_PLAYING_CHANGED)) {
                // Saving on timeline, transition and play/pause changes keeps the stored index and
                // position current.
                saveQueue()
            }
            // The notification buttons show the favorite and repeat state, so they are rebuilt
            // when either may change.
            if (events.containsAny(Player.EVENT_REPEAT_MODE_CHANGED, Player.EVENT_MEDIA_ITEM_TRANSITION)) refreshButtons()
        }
    }

    override fun onCreate() {
        super.onCreate()
        val prefs = Prefs.get(this)
        appVolume = Prefs.appVolume(prefs)
        // Kept as a field because SharedPreferences holds its listeners only weakly; onDestroy
        // unregisters it.
        prefs.registerOnSharedPreferenceChangeListener(replayGainListener)
        backgroundPlayback = Prefs.persistentBackgroundPlayback(prefs)
        onlineQuality = Prefs.neteaseAudioQuality(prefs)
        val exoPlayer = buildPlayer()
        exoPlayer.shuffleModeEnabled = Prefs.shuffleEnabled(prefs)
        exoPlayer.repeatMode = Prefs.repeatMode(prefs)
        exoPlayer.setPlaybackSpeed(Prefs.speed(prefs))
        exoPlayer.addListener(playerListener)
        // player must be set before applyVolume, which returns early while it is null.
        player = exoPlayer
        applyVolume()
        ServiceLocator.audioEffects.attach(exoPlayer.audioSessionId)
        // Runs roughly every 16 ms on the main thread until the scope is cancelled.
        scope.launch { while (true) { audioChainTick(); delay(16) } }
        session = MediaSession.Builder(this, exoPlayer)
            .setCallback(SessionCallback())
            .setMediaButtonPreferences(mediaButtons())
            // A tap on the media notification opens the app through MediaEntryActivity's hand-off.
            .setSessionActivity(PendingIntent.getActivity(
                this, 0, Intent(this, MediaEntryActivity::class.java).setAction(MediaEntryActivity.ACTION_OPEN_FROM_MEDIA),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ))
            .build()
        // Restores the saved queue of the slot that matches the current source mode. The restore
        // runs asynchronously, so a PLAY_QUEUE that arrives first keeps its queue.
        restoreQueue(Prefs.playbackSourceMode(prefs).let(QueueSlots::forMode))
    }

    /**
     * The player is built in this one place. Online URIs are resolved through [resolveOnline] when
     * a source opens them. The audio chain (renderers, effects, visualizer) is attached here.
     */
    private fun buildPlayer(): ExoPlayer {
        // ResolvingDataSource passes each DataSpec through resolveOnline before the underlying
        // source opens it.
        val dataSources = ResolvingDataSource.Factory(DefaultDataSource.Factory(this), ::resolveOnline)
        outputMode = Prefs.audioOutputMode(Prefs.get(this))
        // The callback given to the renderers factory clears the spectrum timeline but keeps the
        // display.
        val renderers = SpectrumRenderersFactory(this, outputMode, spectrumClock, spectrumTimeline, autoMixOutgoingAnalyzer) {
            resetSpectrumTimeline(false)
        }.setEnableAudioFloatOutput(outputMode.prefersFloatPcm)
        // Passing true with the audio attributes makes the player manage audio focus;
        // setHandleAudioBecomingNoisy pauses playback when the output becomes noisy, for example
        // when headphones are unplugged.
        return ExoPlayer.Builder(this, renderers)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSources))
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
            // Direct mode asks for media3's offload output where the format allows it.
            .apply {
                if (outputMode == AudioOutputMode.Direct) trackSelectionParameters = trackSelectionParameters.buildUpon()
                    .setAudioOffloadPreferences(AudioOffloadPreferences.Builder().setAudioOffloadMode(AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_ENABLED).build())
                    .build()
            }
    }

    // Runs on the loading thread, so it may block.
    private fun resolveOnline(spec: DataSpec): DataSpec {
        val songId = spec.uri.toString().substringAfter(ONLINE_SONG_PREFIX, "")
        if (songId.isBlank()) return spec
        // The quality is read once, so a change made in the middle of a request applies to the
        // next open.
        val quality = onlineQuality
        // runBlocking holds the loading thread until the repository answers.
        val result = runBlocking { ServiceLocator.neteaseRepository.resolvePlayback(songId, quality) }
        // An IOException here reaches the player as a source error for this item.
        if (result !is OnlineResult.Success) throw IOException("No playback grant for song $songId: $result")
        // Publishes the quality actually granted, which can differ from the one requested.
        OnlineQualityRuntime.publish(songId, result.value.quality)
        // Only the URI and the extra headers change; the rest of the spec, such as position and
        // length, is kept.
        return spec.withUri(Uri.parse(result.value.url)).withAdditionalHeaders(result.value.requestHeaders)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // With background playback on, the service keeps playing after the task is removed.
        if (!backgroundPlayback) pauseAllPlayersAndStopSelf()
    }

    override fun onDestroy() {
        // The queue is saved first, while the player still exists, because saveQueue returns early
        // once player is null.
        saveQueue()
        Prefs.get(this).unregisterOnSharedPreferenceChangeListener(replayGainListener)
        // Cancelling the scope stops the tick loop and any pending jobs before the players are
        // released.
        scope.cancel()
        session?.release()
        session = null
        player?.removeListener(playerListener)
        player?.release()
        player = null
        autoMixDeck?.release()
        ServiceLocator.audioEffects.release()
        super.onDestroy()
    }

    private inner class SessionCallback : MediaSession.Callback {
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            // Connecting controllers get the default commands plus every custom action in
            // AppCommands.all.
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
            AppCommands.all.forEach { commands.add(SessionCommand(it, Bundle.EMPTY)) }
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(commands.build())
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            // Success is always reported; handleCommand returns nothing, so failures and ignored
            // commands look the same to the controller.
            handleCommand(customCommand.customAction, args)
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }

    private fun handleCommand(action: String, args: Bundle) {
        val exoPlayer = player ?: return
        when (action) {
            AppCommands.PLAY_QUEUE -> {
                val items = PlayableItemJson.decode(args.getString("tracks").orEmpty())
                // An empty or undecodable list leaves the current queue untouched.
                if (items.isEmpty()) return
                queueSlot = args.getLong("queue_slot", QueueSlots.LOCAL)
                queueName = args.getString("name").orEmpty()
                queueCollection = args.getString("collection")
                Prefs.setQueueCollection(Prefs.get(this), queueSlot, queueCollection)
                showQueueName()
                // Cleared before toMediaItem refills it, so entries of the old queue cannot be
                // saved with the new one.
                queueItems.clear()
                // Cleared so the first item counts as a play even if it has the same mediaId as
                // the last counted one.
                lastCountedMediaId = null
                // The start index is clamped: index 10 with 3 items starts at item 2. Playback
                // starts at 0 ms.
                exoPlayer.setMediaItems(items.map(::toMediaItem), args.getInt("index").coerceIn(items.indices), 0L)
                exoPlayer.prepare()
                exoPlayer.play()
            }
            AppCommands.ADD_TO_QUEUE -> {
                val item = PlayableItemJson.decode(args.getString("track").orEmpty()).firstOrNull() ?: return
                val anchor = exoPlayer.currentMediaItem?.mediaId
                if (anchor == addAnchorMediaId) addCount++ else {
                    addAnchorMediaId = anchor
                    addCount = 0
                }
                // In an empty player the item goes to index 0; otherwise it goes after the current
                // item and after earlier adds made under the same anchor.
                val position = if (exoPlayer.mediaItemCount == 0) 0 else exoPlayer.currentMediaItemIndex + 1 + addCount
                addItems(position, listOf(item))
            }
            AppCommands.INSERT_QUEUE_ITEM -> {
                val item = PlayableItemJson.decode(args.getString("track").orEmpty()).firstOrNull() ?: return
                addItems(args.getInt("index"), listOf(item))
            }
            AppCommands.APPEND_TO_QUEUE ->
                addItems(exoPlayer.mediaItemCount, PlayableItemJson.decode(args.getString("tracks").orEmpty()))
            AppCommands.REMOVE_FROM_QUEUE -> {
                val trackId = args.getLong("track_id", -1L)
                val mediaKey = args.getString("media_key")
                // Walking from the end means a removal never shifts an index that has not been
                // checked yet.
                for (index in exoPlayer.mediaItemCount - 1 downTo 0) {
                    val item = exoPlayer.getMediaItemAt(index)
                    // A media key, when given, takes priority; otherwise items are matched by
                    // their library track id.
                    val matches = if (mediaKey != null) item.mediaId == mediaKey
                    else item.mediaMetadata.extras?.getLong("track_id", -1L) == trackId
                    if (matches) exoPlayer.removeMediaItem(index)
                }
            }
            AppCommands.REMOVE_QUEUE_INDEX -> {
                val index = args.getInt("index")
                // Out-of-range indexes are ignored.
                if (index in 0 until exoPlayer.mediaItemCount) exoPlayer.removeMediaItem(index)
            }
            AppCommands.MOVE_QUEUE_INDEX -> {
                val from = args.getInt("from")
                val to = args.getInt("to")
                if (from in 0 until exoPlayer.mediaItemCount && to in 0 until exoPlayer.mediaItemCount) exoPlayer.moveMediaItem(from, to)
            }
            AppCommands.SAVE_QUEUE_NOW -> saveQueue()
            AppCommands.SLEEP_TIMER -> {
                sleepJob?.cancel()
                sleepJob = null
                val minutes = args.getInt("minutes")
                // The end-of-track flag is set first. The minute timer starts only when that flag
                // is false and minutes is positive, so the two modes never run together.
                sleepAtEndOfTrack = args.getBoolean("end_of_track")
                // Zero minutes without end-of-track cancels the timer.
                if (!sleepAtEndOfTrack && minutes > 0) sleepJob = scope.launch { sleepTimer(minutes, this@PlaybackService) }
            }
            AppCommands.SET_AB_LOOP -> setAbLoop(
                args.getBoolean("enabled"), args.getLong("a"), args.getLong("b"), args.getLong("track_id", -1L)
            )
            AppCommands.SPEED -> {
                val speed = args.getFloat("value", 1f)
                exoPlayer.setPlaybackSpeed(speed)
                // The speed is stored in Prefs, so onCreate applies it again on the next start.
                Prefs.setSpeed(Prefs.get(this), speed)
            }
            AppCommands.SET_APP_VOLUME -> {
                // Clamped to 0..1; the value is stored in Prefs only when the command asks for it.
                appVolume = args.getFloat("value", 1f).coerceIn(0f, 1f)
                applyVolume()
                if (args.getBoolean("persist")) Prefs.setAppVolume(Prefs.get(this), appVolume)
            }
            // Changes the onTaskRemoved behaviour; this command does not persist the setting.
            AppCommands.SET_BACKGROUND_PLAYBACK -> backgroundPlayback = args.getBoolean("enabled")
            AppCommands.SET_ONLINE_QUALITY -> {
                onlineQuality = OnlineAudioQuality.fromKey(args.getString("quality"))
                // The current online item is opened again so the new quality takes effect.
                val current = exoPlayer.currentMediaItem ?: return
                // Only an item whose URI carries the online prefix is reloaded; local playback is
                // left alone.
                if (!current.localConfiguration?.uri.toString().startsWith(ONLINE_SONG_PREFIX)) return
                val items = (0 until exoPlayer.mediaItemCount).map(exoPlayer::getMediaItemAt)
                // Setting the same items at the same index and position makes the player reopen
                // the source, which goes through resolveOnline at the new quality.
                exoPlayer.setMediaItems(items, exoPlayer.currentMediaItemIndex, exoPlayer.currentPosition)
                exoPlayer.prepare()
            }
            AppCommands.SET_FAVORITE -> setFavorite(args.getLong("track_id", -1L), args.getBoolean("value"))
            AppCommands.TOGGLE_FAVORITE -> toggleFavorite()
            AppCommands.SET_RATING -> {
                val trackId = args.getLong("track_id", -1L)
                val rating = args.getInt("value")
                // The shown metadata changes at once only when the rated track is current; storing
                // the rating runs asynchronously for any track.
                if (currentTrackId() == trackId) updateCurrentMetadata { it + ("rating" to rating) }
                scope.launch { setRatingFromCommand(trackId, rating) }
            }
            AppCommands.CYCLE_PLAY_MODE -> {
                // Same cycle as PlaybackController.cycleRepeatMode: OFF → ALL → ONE → OFF.
                val next = when (exoPlayer.repeatMode) {
                    Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                    Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                    else -> Player.REPEAT_MODE_OFF
                }
                exoPlayer.repeatMode = next
                // Stored in Prefs, so onCreate starts the next session in this mode.
                Prefs.setRepeatMode(Prefs.get(this), next)
            }
            // Act like the notification's back and forward buttons, which send these commands.
            AppCommands.SYSTEM_PREVIOUS -> exoPlayer.seekToPrevious()
            AppCommands.SYSTEM_NEXT -> exoPlayer.seekToNext()
        }
    }

    /**
     * Inserts items at a clamped position: an index of 99 in a 5-item queue appends at 5.
     */
    private fun addItems(index: Int, items: List<PlayableItem>) {
        val exoPlayer = player ?: return
        if (items.isEmpty()) return
        val wasEmpty = exoPlayer.mediaItemCount == 0
        exoPlayer.addMediaItems(index.coerceIn(0, exoPlayer.mediaItemCount), items.map(::toMediaItem))
        // An empty player is prepared once items arrive, so it can play without another command.
        if (wasEmpty) exoPlayer.prepare()
    }

    private fun toMediaItem(item: PlayableItem): MediaItem {
        // Registers the item so saveQueue can find it by mediaId; a later item with the same
        // mediaKey replaces the entry.
        queueItems[item.mediaKey] = item
        val track = item.localTrack
        val extras = Bundle().apply {
            putString("media_source", item.source.key)
            // Only online items carry a source id; the UI reads it as the online song id.
            if (item.source != MediaSource.Local) putString("source_id", item.sourceId)
            putString("format", item.format)
            item.lyrics?.let { putString("lyrics", it) }
            item.artworkUri?.let { putString("source_artwork_uri", it) }
            item.sourceArtistId?.let { putString("source_artist_id", it) }
            item.sourceAlbumId?.let { putString("source_album_id", it) }
            if (item.sourceArtists.isNotEmpty()) putString("source_artists_json", PlayableItemJson.encodeArtists(item.sourceArtists))
            // Only items with a local library track get the library fields, including track_id,
            // which countPlay and the favorite commands rely on.
            if (track != null) {
                putLong("track_id", track.id)
                putLong("album_id", track.albumId)
                putString("file_path", track.filePath)
                putString("folder_path", track.folderPath)
                putString("folder_name", track.folderName)
                putLong("date_modified", track.dateModified)
                putBoolean("favorite", track.favorite)
                putInt("rating", track.rating)
            }
        }
        val metadata = MediaMetadata.Builder()
            .setTitle(item.title)
            .setArtist(item.artist)
            .setAlbumTitle(item.album)
            .setAlbumArtist(item.albumArtist)
            .setGenre(item.genre)
            .setTrackNumber(item.trackNumber)
            .setDiscNumber(item.discNumber)
            .setDurationMs(item.durationMs.takeIf { it > 0L })
            .setArtworkUri(item.artworkUri?.let(Uri::parse))
            .setExtras(extras)
            .build()
        return MediaItem.Builder()
            .setMediaId(item.mediaKey)
            .setUri(item.uri)
            .setMimeType(track?.mimeType())
            .setMediaMetadata(metadata)
            .build()
    }

    /** Counts a play once the current item plays, once per item until it is left or repeated. */
    private fun countPlay() {
        val exoPlayer = player ?: return
        val item = exoPlayer.currentMediaItem ?: return
        // Nothing counts until playback is wanted, and a mediaId counts only once in a row.
        if (!exoPlayer.playWhenReady || item.mediaId == lastCountedMediaId) return
        lastCountedMediaId = item.mediaId
        val trackId = item.mediaMetadata.extras?.getLong("track_id", -1L) ?: -1L
        // Only positive track ids, which come from library tracks, are counted. The work is
        // launched on ServiceLocator.scope rather than the service scope.
        if (trackId > 0L) ServiceLocator.scope.launch { ServiceLocator.repository.bumpPlayCount(trackId) }
    }

    /**
     * -1 when there is no current item or it has no track id.
     */
    private fun currentTrackId(): Long =
        player?.currentMediaItem?.mediaMetadata?.extras?.getLong("track_id", -1L) ?: -1L

    private fun currentOnlineSongId(): String? {
        val extras = player?.currentMediaItem?.mediaMetadata?.extras ?: return null
        // Returns null for anything that is not an online item with a non-blank song id.
        if (MediaSource.fromKey(extras.getString("media_source")) != MediaSource.Netease) return null
        return extras.getString("source_id")?.takeIf { it.isNotBlank() }
    }

    /** A local track is saved in the library; the current online song is liked online. */
    private fun setFavorite(trackId: Long, fav: Boolean) {
        val songId = currentOnlineSongId()
        // With no library track id and an online song playing, the flag goes to the online like;
        // otherwise the library path is used.
        if (trackId <= 0L && songId != null) {
            updateCurrentMetadata { it + ("favorite" to fav) }
            scope.launch { setSongLikedFromCommand(songId, fav, this@PlaybackService) }
            return
        }
        // The shown metadata changes at once only for the current track, while storing the flag
        // runs for any track id.
        if (currentTrackId() == trackId) updateCurrentMetadata { it + ("favorite" to fav) }
        scope.launch { setFavoriteFromCommand(trackId, fav) }
    }

    private fun toggleFavorite() {
        // Returns when there is no current item or it has no extras; a missing favorite key reads
        // as false.
        val current = player?.currentMediaItem?.mediaMetadata?.extras?.getBoolean("favorite") ?: return
        val next = !current
        updateCurrentMetadata { it + ("favorite" to next) }
        val songId = currentOnlineSongId()
        val trackId = currentTrackId()
        // Online songs are liked online and library tracks saved locally; an item that is neither
        // only changes its shown flag.
        if (songId != null) scope.launch { setSongLikedFromToggle(songId, next, this@PlaybackService, current) }
        else if (trackId > 0L) scope.launch { setFavoriteFromToggle(trackId, next) }
    }

    /** The liked flag and, when the item has none, the lyrics of an online item. */
    private fun loadOnlineDetails(mediaId: String, songId: String, needsLyrics: Boolean) {
        scope.launch {
            val liked = isSongLikedOnline(songId)
            // The item must still be current after the suspending call, otherwise the result would
            // land on another track.
            if (liked is OnlineResult.Success && player?.currentMediaItem?.mediaId == mediaId) {
                updateCurrentMetadata { it + ("favorite" to liked.value) + ("cydario_metadata_only" to true) }
            }
            // Lyrics are fetched only when the item carried none.
            if (!needsLyrics) return@launch
            val lyrics = fetchOnlineLyrics(songId)
            val text = (lyrics as? OnlineResult.Success)?.value?.original
            if (!text.isNullOrBlank() && player?.currentMediaItem?.mediaId == mediaId) {
                updateCurrentMetadata { it + ("lyrics" to text) + ("cydario_metadata_only" to true) }
            }
        }
    }

    /** Replaces the current item's extras by [transform] of them, leaving playback alone. */
    fun updateCurrentMetadata(transform: (Map<String, Any?>) -> Map<String, Any?>) {
        val exoPlayer = player ?: return
        val item = exoPlayer.currentMediaItem ?: return
        val extras = Bundle()
        // Values come from Bundle.toMap, so Floats arrive as Doubles. Only the five listed types
        // are written back, so anything else, including nulls, is dropped.
        transform(item.mediaMetadata.extras?.toMap().orEmpty()).forEach { (key, value) ->
            when (value) {
                is String -> extras.putString(key, value)
                is Int -> extras.putInt(key, value)
                is Long -> extras.putLong(key, value)
                is Double -> extras.putDouble(key, value)
                is Boolean -> extras.putBoolean(key, value)
            }
        }
        // media3 compares metadata without the extras' values: the ratings carry the change to the controllers.
        val metadata = item.mediaMetadata.buildUpon().setExtras(extras)
            .setUserRating(HeartRating(extras.getBoolean("favorite")))
            .setOverallRating(extras.getInt("rating").takeIf { it in 1..5 }?.let { StarRating(5, it.toFloat()) })
            .build()
        // Replaces the item at the same index, so the player keeps playing and only the metadata
        // changes.
        exoPlayer.replaceMediaItem(exoPlayer.currentMediaItemIndex, item.buildUpon().setMediaMetadata(metadata).build())
        refreshButtons()
    }

    /** Rebuilds the notification's buttons, whose icons show the favorite flag and repeat mode. */
    private fun refreshButtons() {
        session?.setMediaButtonPreferences(mediaButtons())
    }

    private fun mediaButtons(): List<CommandButton> {
        // A missing flag counts as not favorite.
        val favorite = player?.currentMediaItem?.mediaMetadata?.extras?.getBoolean("favorite") == true
        val modeIcon = when (player?.repeatMode) {
            Player.REPEAT_MODE_ONE -> CommandButton.ICON_REPEAT_ONE
            Player.REPEAT_MODE_ALL -> CommandButton.ICON_REPEAT_ALL
            else -> CommandButton.ICON_REPEAT_OFF
        }
        // Each button sends its custom action with empty arguments and sits in the given
        // notification slot.
        fun button(action: String, icon: Int, name: String, slot: Int) = CommandButton.Builder(icon)
            .setSessionCommand(SessionCommand(action, Bundle.EMPTY))
            .setDisplayName(name)
            .setSlots(slot)
            .build()
        return listOf(
            button(AppCommands.SYSTEM_PREVIOUS, CommandButton.ICON_PREVIOUS, "上一首", CommandButton.SLOT_BACK),
            button(AppCommands.SYSTEM_NEXT, CommandButton.ICON_NEXT, "下一首", CommandButton.SLOT_FORWARD),
            button(
                AppCommands.TOGGLE_FAVORITE,
                if (favorite) CommandButton.ICON_HEART_FILLED else CommandButton.ICON_HEART_UNFILLED,
                "收藏",
                CommandButton.SLOT_OVERFLOW
            ),
            button(AppCommands.CYCLE_PLAY_MODE, modeIcon, "播放模式", CommandButton.SLOT_OVERFLOW),
        )
    }

    /** App volume times the current track's ReplayGain; the bit-perfect output modes skip the gain. */
    private fun applyVolume() {
        val exoPlayer = player ?: return
        val prefs = Prefs.get(this)
        // Output modes that bypass DSP force ReplayGain to "off".
        val mode = if (outputMode.bypassesDsp) "off" else Prefs.replayGainMode(prefs)
        // Items without a local track, such as online songs, pass a null track to
        // replayGainVolume.
        exoPlayer.volume = appVolume * replayGainVolume(mode, exoPlayer.currentMediaItem?.mediaId?.let(queueItems::get)?.localTrack)
    }

    /** Publishes the spectrum of the PCM being heard and drives AutoMix; runs every frame. */
    private fun audioChainTick() {
        val exoPlayer = player ?: return
        // Nothing is sampled or mixed while paused.
        if (!exoPlayer.isPlaying) return
        val outputUs = spectrumClock.presentationTimeUs()
        // The timeline is indexed in microseconds; the fallback position of 12,345 ms becomes
        // 12,345,000 µs.
        spectrumTimeline.sampleAt(if (outputUs == C.TIME_UNSET) exoPlayer.currentPosition * 1_000 else outputUs)
            ?.let(ServiceLocator.visualizer::publishSpectrum)
        // AutoMix runs only when enabled in Prefs and the output mode allows DSP.
        if (Prefs.autoMixEnabled(Prefs.get(this)) && !outputMode.bypassesDsp) autoMixTick(exoPlayer)
    }

    /**
     * AutoMix: near the end of a track the next item is probed on a silent deck, then the planned
     * overlap fades it in while the outgoing track fades out, and the main player takes over at
     * the deck's position.
     */
    private fun autoMixTick(exoPlayer: ExoPlayer) {
        // The tick has three phases: fade while a plan runs, load and probe the next item near the
        // end, then plan and start the fade once the probe is done.
        val next = exoPlayer.nextMediaItemIndex
        val remainingMs = exoPlayer.duration - exoPlayer.currentPosition
        val plan = autoMixPlan
        val deck = autoMixDeck
        if (plan != null && deck != null) {
            // With an 8,000 ms overlap and 2,000 ms elapsed, progress is 0.25: the main player
            // plays at 0.75 of appVolume and the deck at 0.25.
            val progress = ((SystemClock.elapsedRealtime() - autoMixStartMs).toFloat() / plan.overlapMs).coerceIn(0f, 1f)
            AutoMixRuntime.updateProgress(progress)
            exoPlayer.volume = appVolume * (1f - progress)
            deck.volume = appVolume * progress
            // The fade continues until it completes or the outgoing track is about to end.
            if (progress < 1f && remainingMs > AUTOMIX_PROMOTION_GUARD_MS) return
            val item = deck.currentMediaItem ?: return
            AutoMixRuntime.recordHandoff(item, deck.currentPosition)
            // The main player jumps to the prepared item at the deck's position, so the incoming
            // track carries on where the deck is.
            exoPlayer.seekTo(autoMixPreparedIndex, deck.currentPosition)
            deck.stop()
            autoMixPlan = null
            autoMixPreparedIndex = C.INDEX_UNSET
            AutoMixRuntime.end()
            // Restores the main player's volume with the new item's ReplayGain after the fade
            // levels.
            applyVolume()
            return
        }
        // Nothing to mix without a next item or a known duration of at least
        // AUTOMIX_MIN_DURATION_MS.
        if (next == C.INDEX_UNSET || exoPlayer.duration == C.TIME_UNSET || exoPlayer.duration < AUTOMIX_MIN_DURATION_MS) return
        if (remainingMs > AUTOMIX_PRELOAD_WINDOW_MS) return
        // A new next index, for example after a queue change, resets the probe state and loads
        // that item on the deck.
        if (autoMixPreparedIndex != next) {
            autoMixPreparedIndex = next
            autoMixProbeComplete = false
            autoMixIncomingAnalyzer.reset()
            // The deck gets its own clock and timeline, so it never drives the visible spectrum;
            // only its incoming analyzer is read.
            val probeDeck = deck ?: ExoPlayer.Builder(
                this, SpectrumRenderersFactory(this, AudioOutputMode.Auto, SpectrumOutputClock(), SpectrumTimeline(), autoMixIncomingAnalyzer) {}
            ).build().also { autoMixDeck = it }
            probeDeck.setMediaItem(exoPlayer.getMediaItemAt(next))
            probeDeck.prepare()
            scope.launch { autoMixProbe(probeDeck, exoPlayer, this@PlaybackService, next) }
            return
        }
        if (!autoMixProbeComplete || deck == null) return
        // Stored features for the incoming item are preferred over a fresh analysis.
        val incoming = autoMixFeatureStore.read(deck.currentMediaItem) ?: autoMixIncomingAnalyzer.analyze()
        val newPlan = AutoMixPlanner.plan(autoMixOutgoingAnalyzer.analyze(), incoming)
        // With an overlap of 6,000 ms the plan is applied once 7,300 ms or less remain; earlier
        // ticks just keep re-planning.
        if (remainingMs > newPlan.overlapMs + AUTOMIX_HANDOFF_LEAD_MS) return
        autoMixPlan = newPlan
        autoMixStartMs = SystemClock.elapsedRealtime()
        AutoMixRuntime.begin(deck.currentMediaItem ?: return)
        deck.volume = 0f
        // The incoming track starts at the plan's cue point, not at its beginning.
        deck.seekTo(newPlan.incomingCueMs)
        // The tempo ratio is applied on top of the main speed: speed 1.0 and ratio 1.02 give 1.02.
        deck.setPlaybackSpeed(exoPlayer.playbackParameters.speed * newPlan.incomingTempoRatio)
        deck.play()
    }

    internal fun resetSpectrumTimeline(clearDisplay: Boolean) {
        spectrumTimeline.clear()
        if (clearDisplay) ServiceLocator.visualizer.clearDisplay()
    }

    /** Reaching B seeks back to A, every time, until the loop is cleared or the track changes. */
    private fun setAbLoop(enabled: Boolean, aMs: Long, bMs: Long, trackId: Long) {
        // Any earlier loop is cancelled first, so only one message exists at a time.
        abLoopMessage?.cancel()
        abLoopMessage = null
        val exoPlayer = player ?: return
        if (!enabled) return
        abLoopTrackId = trackId
        // The message runs on the main looper at position B of the current item.
        // setDeleteAfterDelivery(false) keeps it in place, so it fires on every pass through B.
        abLoopMessage = exoPlayer.createMessage { _, _ -> player?.seekTo(aMs) }
            .setLooper(Looper.getMainLooper())
            .setPosition(exoPlayer.currentMediaItemIndex, bMs)
            .setDeleteAfterDelivery(false)
            .send()
        // B comes from the controller's position, which may already be at or behind the player's.
        if (exoPlayer.currentPosition >= bMs) exoPlayer.seekTo(aMs)
    }

    /** Hands the queue's name and collection to the controllers as the playlist's metadata. */
    private fun showQueueName() {
        // Controllers read the queue name as the title and the collection from the extras; a null
        // collection is stored as null.
        player?.playlistMetadata = MediaMetadata.Builder().setTitle(queueName)
            .setExtras(Bundle().apply { putString("collection", queueCollection) }).build()
    }

    private fun saveQueue() {
        val exoPlayer = player ?: return
        if (!queueRestored) return
        // Player items whose mediaId has no entry in queueItems are left out of the saved queue.
        val items = (0 until exoPlayer.mediaItemCount).mapNotNull { queueItems[exoPlayer.getMediaItemAt(it).mediaId] }
        val queue = QueueEntity(
            id = queueSlot,
            name = queueName,
            itemsJson = PlayableItemJson.encode(items),
            currentIndex = exoPlayer.currentMediaItemIndex.coerceAtLeast(0),
            positionMs = exoPlayer.currentPosition.coerceAtLeast(0L),
            shuffle = exoPlayer.shuffleModeEnabled,
            repeatMode = exoPlayer.repeatMode,
            speed = exoPlayer.playbackParameters.speed
        )
        // Saved on ServiceLocator.scope rather than the service scope, so cancelling the service
        // scope does not cancel the save.
        ServiceLocator.scope.launch { ServiceLocator.repository.saveQueue(queue) }
    }

    /** Puts the slot's saved queue back, paused where it was, unless a queue arrived first. */
    private fun restoreQueue(slot: Long) {
        scope.launch {
            val saved = ServiceLocator.repository.loadQueue(slot)
            val exoPlayer = player ?: return@launch
            val items = saved?.let { PlayableItemJson.decode(it.itemsJson) }.orEmpty()
            // The queue is restored only when the player is still empty after loading, so a queue
            // from PLAY_QUEUE is never overwritten.
            if (saved != null && items.isNotEmpty() && exoPlayer.mediaItemCount == 0) {
                queueSlot = slot
                queueName = saved.name
                queueCollection = Prefs.queueCollection(Prefs.get(this@PlaybackService), slot)
                showQueueName()
                // The index is clamped to the restored list, and the player is prepared without
                // play(), so it waits paused at the saved position.
                exoPlayer.setMediaItems(items.map(::toMediaItem), saved.currentIndex.coerceIn(items.indices), saved.positionMs)
                exoPlayer.prepare()
            }
            // Set even when nothing was restored, so saving starts either way.
            queueRestored = true
        }
    }
}

/**
 * 30 minutes waits 1,800,000 ms, then pauses and clears any end-of-track flag.
 */
private suspend fun sleepTimer(minutes: Int, service: PlaybackService) {
    delay(minutes * 60_000L)
    service.player?.pause()
    service.sleepAtEndOfTrack = false
}

// Plays the incoming deck silently for a short time so its features can be analysed and stored.
private suspend fun autoMixProbe(deck: ExoPlayer, main: ExoPlayer, service: PlaybackService, targetIndex: Int) {
    try {
        deck.volume = 0f
        deck.setPlaybackSpeed(main.playbackParameters.speed)
        deck.seekTo(0L)
        deck.play()
        val deadline = SystemClock.elapsedRealtime() + AUTOMIX_PROBE_MS
        // The loop ends at the deadline, when a newer preload changes the target, or when the deck
        // reaches the end of the item.
        while (SystemClock.elapsedRealtime() < deadline && service.autoMixPreparedIndex == targetIndex && deck.playbackState != Player.STATE_ENDED) delay(32)
    } finally {
        // The finally block also runs when the coroutine is cancelled, so the deck is always
        // paused.
        deck.pause()
        // Only a probe that is still current stores its features, rewinds and re-prepares the
        // deck, and marks the probe complete.
        if (service.autoMixPreparedIndex == targetIndex) {
            service.autoMixFeatureStore.write(deck.currentMediaItem, service.autoMixIncomingAnalyzer.analyze())
            deck.seekTo(0L)
            deck.prepare()
            service.autoMixProbeComplete = true
        }
    }
}


/**
 * The extension comes from the track's format, then the file path, then the URI without its query
 * string: a blank format and a path ending in ".FLAC" give "flac", and a URI ending in
 * "x.mp3?sig=1" gives "mp3". An unknown extension gives null.
 */
internal fun Track.mimeType(): String? {
    val ext = format.ifBlank {
        // A path without a dot yields an empty string, so the next fallback is tried.
        filePath.substringAfterLast('.', "")
    }.ifBlank {
        uri.substringBefore('?').substringAfterLast('.', "")
    }.lowercase(Locale.ROOT)
    return when (ext) {
        "flac" -> MimeTypes.AUDIO_FLAC
        "mp3" -> MimeTypes.AUDIO_MPEG
        "aac" -> MimeTypes.AUDIO_AAC
        "ogg", "oga" -> MimeTypes.AUDIO_OGG
        "opus" -> MimeTypes.AUDIO_OPUS
        "wav", "wave" -> MimeTypes.AUDIO_WAV
        "m4a", "mp4", "alac" -> MimeTypes.AUDIO_MP4
        "3gp" -> "audio/3gpp"
        "amr" -> "audio/amr"
        else -> null
    }
}

/**
 * Keeps only String, Int, Long, Double and Boolean values, turning Floats into Doubles; keys
 * holding any other type are dropped. updateCurrentMetadata relies on this to rebuild the extras.
 */
internal fun Bundle.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    for (key in keySet()) {
        val value = get(key)
        when (value) {
            is String, is Int, is Long, is Double, is Boolean -> map[key] = value
            is Float -> map[key] = value.toDouble()
        }
    }
    return map
}
