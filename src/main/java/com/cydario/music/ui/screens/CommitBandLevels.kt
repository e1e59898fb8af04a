/*
 * Wraps audioEffects.commitBandLevels() as a no-argument function object for any () -> Unit
 * callback.
 */
package com.cydario.music.ui.screens

import com.cydario.music.playback.AudioEffects

internal class CommitBandLevels(private val audioEffects: AudioEffects) : () -> Unit {
    override fun invoke() = audioEffects.commitBandLevels()
}
