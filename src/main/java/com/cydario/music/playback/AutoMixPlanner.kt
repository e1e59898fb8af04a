/*
 * Derives a crossfade plan from both tracks' features. Beats match only when both confidences
 * reach 0.38 and the tempo ratio lies within 0.92 to 1.08. Matched plans nudge incoming tempo at
 * most 4 percent and span whole outgoing beats; otherwise an energy table sets the overlap.
 */
package com.cydario.music.playback

object AutoMixPlanner {
    fun plan(
        outgoing: AutoMixAudioFeatures,
        incoming: AutoMixAudioFeatures,
    ): AutoMixPlan {
        // Example: outgoing 128 over incoming 120 gives 1.067, which matches and is clamped to
        // 1.04; a missing bpm gives 1, which alone does not prevent matching.
        val rawTempoRatio = if (outgoing.bpm != null && incoming.bpm != null) {
            outgoing.bpm / incoming.bpm
        } else {
            1f
        }
        val beatMatched = outgoing.confidence >= 0.38f &&
            incoming.confidence >= 0.38f &&
            rawTempoRatio in 0.92f..1.08f
        val tempoRatio = if (beatMatched) rawTempoRatio.coerceIn(0.96f, 1.04f) else 1f
        val outgoingGentle = outgoing.energyTrend <= -0.045f || outgoing.energy <= 0.24f
        val incomingGentle = incoming.energy <= 0.30f || incoming.energyTrend <= -0.040f
        val baseOverlap = when {
            outgoingGentle && incomingGentle -> 6_400L
            outgoingGentle -> 5_600L
            outgoing.energy >= 0.58f && incoming.energy >= 0.58f -> 3_600L
            else -> 4_700L
        }
        // Energies 0.5 and 0.4 add (0.9 - 0.7) * 850 = 170 ms, so 4700 becomes 4870; a sum below
        // 0.70 shortens the overlap.
        val energyAdjustMs = ((outgoing.energy + incoming.energy - 0.70f) * 850f).toLong()
        val desiredOverlap = (baseOverlap + energyAdjustMs).coerceIn(3_200L, 7_600L)
        // With matched beats the overlap is a whole number of outgoing beats.
        val overlapMs = outgoing.beatIntervalUs?.takeIf { beatMatched }?.let { beatUs ->
            val beatMultiple = when {
                // At 120 bpm (500000 µs per beat), eight beats give 4000 ms.
                outgoingGentle && incomingGentle -> 20
                outgoingGentle -> 16
                incomingGentle -> 12
                else -> 8
            }
            ((beatUs * beatMultiple) / 1_000L).coerceIn(3_800L, 11_500L)
        } ?: desiredOverlap
        return AutoMixPlan(
            overlapMs = overlapMs,
            incomingCueMs = incoming.firstBeatUs?.let { firstBeatUs ->
                val cueMs = firstBeatUs / 1_000L
                // The incoming track starts at its first beat only if that lies between 80 ms and
                // 1.8 s; otherwise it starts at 0.
                if (beatMatched && cueMs in 80L..1_800L) cueMs else 0L
            } ?: 0L,
            incomingTempoRatio = tempoRatio,
            beatIntervalUs = if (beatMatched) outgoing.beatIntervalUs else null,
            lastOutgoingBeatUs = if (beatMatched) outgoing.lastBeatUs else null,
            beatMatched = beatMatched,
        )
    }
}
