/*
 * Checks the equalizer wrapper's observable state through attach, band edits, presets and restore,
 * and checks the ReplayGain volume function in each mode. JUnit builds a new test instance for
 * each test method, so each test gets its own AudioEffects on the Robolectric application context.
 * The companion's track builder fixes every Track field except the id, uri and the two ReplayGain
 * tags. ServiceAudioChainTest reuses that builder.
 */
package com.cydario.music.playback

import androidx.test.core.app.ApplicationProvider
import com.cydario.music.data.model.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioEffectsTest {
    private val effects = AudioEffects(ApplicationProvider.getApplicationContext())

    // The state's levels and enabled flag are read back from the attached Equalizer.
    @Test
    fun bandLevelsAndPresetsApplyToTheAttachedSession() {
        effects.attach(42)
        val state = effects.state
        assertTrue(state.value.sessionAttached)
        // Editing one band switches the equalizer on and marks the preset as custom, which the
        // next two asserts check.
        effects.setBandLevel(1, 600)
        assertEquals(600, state.value.bandLevels[1])
        assertTrue(state.value.enabled)
        assertEquals(AudioEffects.CUSTOM_PRESET, state.value.presetName)
        // Going flat sets every band to 0 but leaves the equalizer enabled, and restoring the
        // original then disables it.
        effects.resetToFlat()
        assertTrue(state.value.bandLevels.all { it == 0 } && state.value.enabled)
        effects.restoreOriginal()
        assertFalse(state.value.enabled)
        // The saved custom preset comes back by name.
        effects.applyPreset(AudioEffects.CUSTOM_PRESET)
        // Band 1 is 600 again after the flat and restore steps, so neither of them overwrote the
        // saved custom levels.
        assertEquals(600, state.value.bandLevels[1])
        assertTrue(state.value.enabled)
    }

    @Test
    fun levelsSetBeforeAttachApplyToTheNextSession() {
        // With no session attached, the level is still kept in state. attach(7) later carries it
        // to the new equalizer and switches the equalizer on.
        effects.setBandLevel(2, -300)
        assertEquals(-300, effects.state.value.bandLevels[2])
        assertFalse(effects.state.value.sessionAttached)
        effects.attach(7)
        assertTrue(effects.state.value.sessionAttached)
        assertEquals(-300, effects.state.value.bandLevels[2])
        assertTrue(effects.state.value.enabled)
    }

    @Test
    fun replayGainScalesVolumeByTheModesTag() {
        val tagged = track(gainTrack = -6.0, gainAlbum = -3.0)
        // A gain of -6 dB gives 10^(-6/20) ≈ 0.501, and -3 dB gives ≈ 0.708, each within 0.001.
        assertEquals(0.501f, replayGainVolume("track", tagged), 0.001f)
        assertEquals(0.708f, replayGainVolume("album", tagged), 0.001f)
        assertEquals(1f, replayGainVolume("off", tagged))
        // Album mode without an album tag expects 1. So does a +4 dB track gain, which would be ≈
        // 1.585 as a linear factor.
        assertEquals(1f, replayGainVolume("album", track(gainTrack = -6.0, gainAlbum = null)))
        assertEquals(1f, replayGainVolume("track", track(gainTrack = 4.0, gainAlbum = null)))
    }

    companion object {
        fun track(id: Long = 1, uri: String = "", gainTrack: Double? = null, gainAlbum: Double? = null) = Track(
            id = id, uri = uri, title = "t$id", artist = "a", album = "b", albumArtist = "a", genre = "", year = 0,
            trackNo = 0, discNo = 0, albumId = 0, durationMs = 1_000, bitrate = 0, sampleRate = 44_100, format = "wav",
            filePath = "", folderPath = "", folderName = "", size = 0, dateAdded = 0, dateModified = 0, playCount = 0,
            rating = 0, favorite = false, replayGainTrack = gainTrack, replayGainAlbum = gainAlbum, lyrics = null,
            hasEmbeddedArt = false
        )
    }
}
