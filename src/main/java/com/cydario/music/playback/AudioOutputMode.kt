/*
 * Defines the selectable output modes, each with a stored key and display text, plus three flags
 * derived from which modes they group together.
 */
package com.cydario.music.playback

/** 用户可选择的底层输出意图；HAL/厂商能力不可用时 Player 会自动回退。 */
enum class AudioOutputMode(
    val key: String,
    val label: String,
    val description: String,
) {
    Auto(
        key = "auto",
        label = "自动兼容",
        description = "Media3 自动选择稳定输出，保留均衡器、变速和频谱。",
    ),
    HiRes(
        key = "hi_res",
        label = "Hi-Res PCM",
        description = "优先使用 32-bit float PCM，保留完整播放功能。",
    ),
    Direct(
        key = "direct",
        label = "无重采样直通",
        description = "格式兼容时启用 Android Direct/Offload；不兼容时自动回退。",
    ),
    AAudioExclusive(
        key = "aaudio_exclusive",
        label = "AAudio 独占",
        description = "请求独占低延迟 PCM 流；设备拒绝时自动回退 AudioTrack。",
    ),
    UsbExclusive(
        key = "usb_exclusive",
        label = "USB DAC 独占",
        description = "优先绑定 USB DAC 并请求 AAudio 独占；断开或不兼容时自动回退。",
    );

    /**
     * True for HiRes and both exclusive modes; Auto and Direct keep the default PCM format.
     */
    val prefersFloatPcm: Boolean
        get() = this == HiRes || this == AAudioExclusive || this == UsbExclusive
    val requestsNativeAAudio: Boolean
        get() = this == AAudioExclusive || this == UsbExclusive
    /**
     * Direct and both exclusive modes skip DSP, while Auto and HiRes keep it.
     */
    val bypassesDsp: Boolean
        get() = this == Direct || this == AAudioExclusive || this == UsbExclusive

    companion object {
        /**
         * A null, unknown or stale stored key resolves to Auto instead of failing.
         */
        fun fromKey(key: String?): AudioOutputMode =
            entries.firstOrNull { it.key == key } ?: Auto
    }
}
