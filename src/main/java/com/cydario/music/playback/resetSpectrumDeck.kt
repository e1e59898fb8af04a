/*
 * Resets a spectrum timeline, calling resetSpectrumTimeline(true) for the service's own instance
 * and clear() on any other.
 */
package com.cydario.music.playback

internal fun resetSpectrumDeck(physicalTimeline: SpectrumTimeline, service: PlaybackService) {
    if (physicalTimeline === service.spectrumTimeline) {
        service.resetSpectrumTimeline(true)
    } else {
        physicalTimeline.clear()
    }
}
