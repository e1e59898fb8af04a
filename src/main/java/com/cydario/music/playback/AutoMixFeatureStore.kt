/*
 * Caches each track's analysed auto-mix features as a JSON string in private SharedPreferences,
 * keyed per media item. write reads the stored entry first and combines it with the new analysis
 * through mergeAutoMixFeatures, so repeated writes refine one record instead of replacing it. read
 * parses the record back, turning absent fields into null or zero and any parse failure into null.
 */
package com.cydario.music.playback

import android.content.Context
import android.content.SharedPreferences
import androidx.media3.common.MediaItem
import org.json.JSONObject

class AutoMixFeatureStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("cydario_automix_features_v1", Context.MODE_PRIVATE)

    fun read(item: MediaItem?): AutoMixAudioFeatures? {
        if (item == null) return null
        val key = featureKey(item)
        val raw = prefs.getString(key, null) ?: return null
        // Any exception while parsing a corrupt entry yields null instead of propagating.
        return runCatching {
            // A missing bpm reads as NaN and becomes null; missing confidence, energy or trend
            // read as 0.
            JSONObject(raw).let { json ->
                AutoMixAudioFeatures(
                    bpm = json.optDouble("bpm", Double.NaN).takeUnless { it.isNaN() }?.toFloat(),
                    beatIntervalUs = json.optLongOrNull("beatIntervalUs"),
                    firstBeatUs = json.optLongOrNull("firstBeatUs"),
                    lastBeatUs = json.optLongOrNull("lastBeatUs"),
                    confidence = json.optDouble("confidence", 0.0).toFloat(),
                    energy = json.optDouble("energy", 0.0).toFloat(),
                    energyTrend = json.optDouble("energyTrend", 0.0).toFloat(),
                )
            }
        }.getOrNull()
    }

    fun write(item: MediaItem?, features: AutoMixAudioFeatures) {
        if (item == null) return
        val key = featureKey(item)
        // Nothing useful was measured, keep whatever is already cached.
        if (features.confidence <= 0f && features.energy <= 0f) return
        // Merging keeps a more confident cached rhythm: cached bpm 120 at confidence 0.7 plus a
        // new 123 at 0.4 stores bpm 120 with confidence 0.7.
        val previous = read(item)
        val merged = mergeAutoMixFeatures(features, previous)
        val json = JSONObject()
            .apply {
                // Null values are left out entirely, so read returns them as null again.
                merged.bpm?.let { put("bpm", it) }
                merged.beatIntervalUs?.let { put("beatIntervalUs", it) }
                merged.firstBeatUs?.let { put("firstBeatUs", it) }
                merged.lastBeatUs?.let { put("lastBeatUs", it) }
                put("confidence", merged.confidence)
                put("energy", merged.energy)
                put("energyTrend", merged.energyTrend)
            }
        prefs.edit().putString(key, json.toString()).apply()
    }

    // Prefers the source/id pair; otherwise identifies a local file by id, modification time and duration.
    private fun featureKey(item: MediaItem): String {
        val extras = item.mediaMetadata.extras
        val source = extras?.getString("media_source")
        val sourceId = extras?.getString("source_id")
        if (!source.isNullOrBlank() && !sourceId.isNullOrBlank()) return "$source:$sourceId"
        // Without extras or a date_modified entry the time part is 0, giving keys like
        // local:42:0:215000; a changed modification time or duration yields a new key and a fresh
        // entry.
        val modified = extras?.getLong("date_modified", 0L) ?: 0L
        val duration = item.mediaMetadata.durationMs ?: 0L
        return "local:${item.mediaId}:$modified:$duration"
    }

    /**
     * optLong alone would turn an absent or JSON-null field into 0; this check keeps it null.
     */
    private fun JSONObject.optLongOrNull(name: String): Long? =
        if (has(name) && !isNull(name)) optLong(name) else null
}

// Rhythm data comes from the more confident analysis; beat positions and energy fall back to the cache.
fun mergeAutoMixFeatures(
    live: AutoMixAudioFeatures,
    cached: AutoMixAudioFeatures?,
): AutoMixAudioFeatures {
    if (cached == null) return live
    // Ties go to the live analysis.
    val rhythm = if (live.confidence >= cached.confidence) live else cached
    // Example: live confidence 0.3 with no first beat, cached 0.6 with first beat 500000 µs, gives
    // the cached bpm and interval, first beat 500000 and confidence 0.6; the trend follows live
    // only when live energy is nonzero.
    return AutoMixAudioFeatures(
        bpm = rhythm.bpm,
        beatIntervalUs = rhythm.beatIntervalUs,
        firstBeatUs = live.firstBeatUs ?: cached.firstBeatUs,
        lastBeatUs = live.lastBeatUs ?: cached.lastBeatUs,
        confidence = maxOf(live.confidence, cached.confidence),
        energy = if (live.energy > 0f) live.energy else cached.energy,
        energyTrend = if (live.energy != 0f) live.energyTrend else cached.energyTrend,
    )
}
