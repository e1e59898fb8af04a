package com.cydario.music.stubs

import android.media.audiofx.Equalizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEqualizer

/**
 * Stand-in for a device's equalizer engine: Robolectric's ShadowEqualizer keeps band levels but
 * reports a level range of [0, 0] and no centre frequencies. This one reports a five-band
 * equalizer with a ±15 dB range. Registered for every test in robolectric.properties.
 */
@Implements(Equalizer::class)
class EqualizerRangeShadow : ShadowEqualizer() {
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        val param = parameter.duplicate().order(ByteOrder.nativeOrder())
        val value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
        return when (param.getInt(0)) {
            Equalizer.PARAM_LEVEL_RANGE -> Optional.of(value.putShort(-1500).putShort(1500).flip() as ByteBuffer)
            Equalizer.PARAM_CENTER_FREQ ->
                Optional.of(value.putInt(CENTRES_HZ.getOrElse(param.getInt(4)) { 0 } * 1000).flip() as ByteBuffer)
            else -> super.getDefaultParameter(parameter)
        }
    }

    private companion object {
        val CENTRES_HZ = listOf(60, 230, 910, 3_600, 14_000)
    }
}
