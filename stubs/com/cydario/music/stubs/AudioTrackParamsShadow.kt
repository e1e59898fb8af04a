package com.cydario.music.stubs

import android.media.AudioTrack
import android.media.PlaybackParams
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Stand-in for a device AudioTrack's playback parameters: Robolectric's ShadowAudioTrack returns
 * null until they are set, where a device reports normal speed and pitch. Registered for every
 * test in robolectric.properties.
 */
@Implements(AudioTrack::class)
open class AudioTrackParamsShadow : ShadowAudioTrack() {
    @Implementation
    override fun getPlaybackParams(): PlaybackParams =
        super.getPlaybackParams() ?: PlaybackParams().setSpeed(1f).setPitch(1f)
}
