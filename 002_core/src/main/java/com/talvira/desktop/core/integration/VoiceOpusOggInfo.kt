/*
 * Holds metadata for one voice clip. Its whole-second duration rounds up, so 48001 samples gives
 * 2.
 */
package com.talvira.desktop.core.integration

import kotlin.math.ceil

data class VoiceOpusOggInfo(
    val durationSamples: Int,
    val preSkip: Int,
    val audioPacketCount: Int,
    val waveform: List<Float>,
    val contentSha256: String,
) {
    // Sample counts are at 48 kHz.
    val durationSeconds: Int
        get() = ceil(durationSamples.toDouble() / VoiceOpusOggV1.SampleRate).toInt()
}
