/*
 * Plain result record: sample duration, pre-skip, audio packet count and total byte size.
 */
package com.talvira.desktop.core.integration

data class VoiceOpusOggEncodeSummary(
    val durationSamples: Int,
    val preSkip: Int,
    val audioPacketCount: Int,
    val byteCount: Long,
)
